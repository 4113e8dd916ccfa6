package com.evdarix.mlks.module.account;

/**
 * The page that received an authentication redirect, handed to KioskConfig.handleAuthRedirect.
 */
public interface LoginHandler {
}
