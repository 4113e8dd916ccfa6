package com.evdarix.lib.mlkc.api;

/**
 * Instances of this class are used to authenticate an API request
 */

public class AuthInfo
{
	public String basicAuth;
	public String businessMid;

	/**
	 * ApiRequest refuses to send when either value is null or empty.
	 */
	public AuthInfo(String basicAuth, String businessMid)
	{
		this.basicAuth = basicAuth;
		this.businessMid = businessMid;
	}
}
