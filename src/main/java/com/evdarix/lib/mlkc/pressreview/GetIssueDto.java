/*
 * Models a JSON issue listing: the outer object wraps a list of issues read from the key "value".
 * Each issue holds a list of format/size release entries, a few date ints and strings, product ids
 * and one VersionDto. Every type is a plain value holder with private fields tagged by Gson
 * @SerializedName keys, read-only getters, and equals, hashCode and toString built from the
 * fields. Equality recurses, so GetIssueDto's List.equals calls IssueDto.equals, which calls
 * IssueReleaseDto.equals for each release and VersionDto.equals. No field is assigned in these
 * classes, so values come only from reflection such as Gson; otherwise they keep Java defaults of
 * null and 0.
 */
package com.evdarix.lib.mlkc.pressreview;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class GetIssueDto {

    public final List<IssueDto> getIssues() {
        return this.issues;
    }

    /**
     * The JSON key "value" fills this list, and toString reports it under that key name rather
     * than the field name.
     */
    @SerializedName("value")
    private List<GetIssueDto.IssueDto> issues;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof GetIssueDto) {
                GetIssueDto that = ((GetIssueDto) other);
                // Intrinsics.areEqual is null-safe, so two null lists are equal. List equality is
                // element by element in order, so the same issues in another order compare
                // unequal.
                if (Intrinsics.areEqual(this.issues, that.issues)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        List<GetIssueDto.IssueDto> issues = this.issues;
        // A null list hashes to 0 but an empty list hashes to 1 under List.hashCode, which agrees
        // with equals treating null and empty as different.
        int result = issues != null ? issues.hashCode() : 0;
        return result;
    }

    @Override
    public String toString() {
        return "GetIssueDto(value=" + this.issues + ")";
    }

    /**
     * One issue entry. numberOfPages has no getter, yet it still takes part in equals, hashCode
     * and toString.
     */
    public static final class IssueDto {
        public final List<GetIssueDto.IssueDto.IssueReleaseDto> getReleases() {
            return this.releases;
        }

        public final String getMid() {
            return this.mid;
        }

        public final List<String> getProductIds() {
            return this.productIds;
        }

        public final int getMonth() {
            return this.month;
        }

        public final String getDate() {
            return this.date;
        }

        public final int getDay() {
            return this.day;
        }

        public final int getYear() {
            return this.year;
        }

        public final GetIssueDto.IssueDto.VersionDto getVersion() {
            return this.version;
        }

        @SerializedName("releases")
        private List<GetIssueDto.IssueDto.IssueReleaseDto> releases;
        @SerializedName("number_of_pages")
        private int numberOfPages;
        @SerializedName("mid")
        private String mid;
        @SerializedName("product_ids")
        private List<String> productIds;
        @SerializedName("month")
        private int month;
        @SerializedName("year")
        private int year;
        @SerializedName("date")
        private String date;
        @SerializedName("day")
        private int day;
        @SerializedName("version")
        private GetIssueDto.IssueDto.VersionDto version;

        public IssueDto() {
            super();
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof GetIssueDto.IssueDto) {
                    GetIssueDto.IssueDto that = ((GetIssueDto.IssueDto) other);
                    // Every field must match, including numberOfPages, which has no getter. Ints
                    // are compared with == and references with null-safe areEqual; the order of
                    // the checks only decides where it stops early.
                    if ((Intrinsics.areEqual(this.releases, that.releases)) && ((this.numberOfPages == that.numberOfPages)) && (Intrinsics.areEqual(this.mid, that.mid)) && (Intrinsics.areEqual(this.productIds, that.productIds)) && ((this.month == that.month)) && ((this.year == that.year)) && (Intrinsics.areEqual(this.date, that.date)) && ((this.day == that.day)) && (Intrinsics.areEqual(this.version, that.version))) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            List<GetIssueDto.IssueDto.IssueReleaseDto> releases = this.releases;
            int releasesHash = releases != null ? releases.hashCode() : 0;
            // This folds the fields with multiplier 31 in declaration order, with a null reference
            // counting as 0, and int overflow wraps silently. For example, with releases null,
            // numberOfPages 2 and mid null, (0*31+2)*31+0 = 62, and the trailing *31 makes 1922
            // before productIds is added.
            int result = (((releasesHash * 31 + this.numberOfPages) * 31) + ((this.mid != null ? this.mid.hashCode() : 0))) * 31;
            List<String> productIds = this.productIds;
            int productIdsHash = productIds != null ? productIds.hashCode() : 0;
            // The same fold continues over the remaining fields. The final *31 leaves room for
            // versionHash to be added last, so reordering fields here changes every hash value.
            int partial = (((((((((result + productIdsHash) * 31) + this.month) * 31) + this.year) * 31) + ((this.date != null ? this.date.hashCode() : 0))) * 31) + this.day) * 31;
            GetIssueDto.IssueDto.VersionDto version = this.version;
            int versionHash = version != null ? version.hashCode() : 0;
            return partial + versionHash;
        }

        @Override
        public String toString() {
            return "IssueDto(releases=" + this.releases + ", numberOfPages=" + this.numberOfPages + ", mid=" + this.mid + ", productIds=" + this.productIds + ", month=" + this.month + ", year=" + this.year + ", date=" + this.date + ", day=" + this.day + ", version=" + this.version + ")";
        }

        public static final class IssueReleaseDto {
            public final String getFormat() {
                return this.format;
            }

            public final long getSize() {
                return this.size;
            }

            @SerializedName("format")
            private String format;
            @SerializedName("size")
            private long size;

            public IssueReleaseDto() {
                super();
            }

            @Override
            public boolean equals(Object other) {
                if (this != other) {
                    if (other instanceof GetIssueDto.IssueDto.IssueReleaseDto) {
                        GetIssueDto.IssueDto.IssueReleaseDto that = ((GetIssueDto.IssueDto.IssueReleaseDto) other);
                        if ((Intrinsics.areEqual(this.format, that.format)) && ((this.size == that.size))) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public int hashCode() {
                // The 64-bit size is folded into an int by XOR of its high and low halves, the
                // same value Long.hashCode gives. For example, size 4294967296 (high half 1, low
                // half 0) and size 1 both contribute 1.
                return (((this.format != null ? this.format.hashCode() : 0) * 31) + ((int) (this.size ^ (this.size >>> 32))));
            }

            @Override
            public String toString() {
                return "IssueReleaseDto(format=" + this.format + ", size=" + this.size + ")";
            }
        }

        /**
         * Only mid has a getter, but name and isMain still take part in equals, hashCode and
         * toString. isMain is held as a String, so equals compares its text content.
         */
        public static final class VersionDto {
            public final String getMid() {
                return this.mid;
            }

            @SerializedName("name")
            private String name;
            @SerializedName("mid")
            private String mid;
            @SerializedName("is_main")
            private String isMain;

            public VersionDto() {
                super();
            }

            @Override
            public boolean equals(Object other) {
                if (this != other) {
                    if (other instanceof GetIssueDto.IssueDto.VersionDto) {
                        GetIssueDto.IssueDto.VersionDto that = ((GetIssueDto.IssueDto.VersionDto) other);
                        if ((Intrinsics.areEqual(this.name, that.name)) && (Intrinsics.areEqual(this.mid, that.mid)) && (Intrinsics.areEqual(this.isMain, that.isMain))) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public int hashCode() {
                String name = this.name;
                // Null parts count as 0, so a VersionDto with all three fields null hashes to 0,
                // the same value IssueDto.hashCode uses for a null version.
                int result = ((((name != null ? name.hashCode() : 0) * 31) + ((this.mid != null ? this.mid.hashCode() : 0))) * 31) + ((this.isMain != null ? this.isMain.hashCode() : 0));
                return result;
            }

            @Override
            public String toString() {
                return "VersionDto(name=" + this.name + ", mid=" + this.mid + ", isMain=" + this.isMain + ")";
            }
        }
    }
}
