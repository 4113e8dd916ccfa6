/*
 * Models a JSON payload holding a list of sections, each with a mid string, a name, a primitive
 * active flag and an href string. The fields are private, tagged with Gson @SerializedName keys
 * and never assigned here, so they are filled by reflection or keep defaults of null and false.
 * Both types compare and hash by content, and the outer equals recurses into SectionDto.equals
 * through the list.
 */
package com.evdarix.lib.mlkc.pressreview;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PressReviewRetrieveSectionsDto {
    public final List<SectionDto> getSections() {
        return sections;
    }

    /**
     * List.equals compares position by position, so section order matters. A null list differs
     * from an empty one, and they hash to 0 and 1 respectively.
     */
    @SerializedName("sections")
    private List<SectionDto> sections;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof PressReviewRetrieveSectionsDto) {
                PressReviewRetrieveSectionsDto that = ((PressReviewRetrieveSectionsDto) other);
                if (Intrinsics.areEqual(this.sections, that.sections)) {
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
        List<SectionDto> sections = this.sections;
        int result = ((sections != null ? sections.hashCode() : 0));
        return result;
    }

    @Override
    public String toString() {
        return "PressReviewRetrieveSectionsDto(sections=" + this.sections + ")";
    }

    public static final class SectionDto {
        public final String getMid() {
            return this.mid;
        }

        public final String getName() {
            return this.name;
        }

        public final boolean isActive() {
            return this.active;
        }

        public final String getHref() {
            return this.href;
        }

        @SerializedName("mid")
        private String mid;
        @SerializedName("name")
        private String name;
        /**
         * As a primitive boolean the flag reads false unless set, so equals cannot tell an
         * explicit false from a missing value.
         */
        @SerializedName("active")
        private boolean active;
        @SerializedName("href")
        private String href;

        public SectionDto() {
            super();
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof SectionDto) {
                    SectionDto that = ((SectionDto) other);
                    if ((Intrinsics.areEqual(this.mid, that.mid)) && (Intrinsics.areEqual(this.name, that.name)) && ((this.active == that.active)) && (Intrinsics.areEqual(this.href, that.href))) {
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
            int result = ((this.mid != null ? this.mid.hashCode() : 0) * 31) + ((this.name != null ? this.name.hashCode() : 0));
            // The hash uses 1 or 0 rather than Boolean.hashCode's 1231 and 1237. This still agrees
            // with equals, though it differs from how ArticleDto hashes its flag. For example,
            // with mid, name and href null and active true: (0*31+1)*31+0 = 31.
            int activeHash = this.active ? 1 : 0;
            result = ((result * 31) + activeHash) * 31;
            String href = this.href;
            int hrefHash = ((href != null ? href.hashCode() : 0));
            return (result + hrefHash);
        }

        @Override
        public String toString() {
            return "SectionDto(mid=" + this.mid + ", name=" + this.name + ", active=" + this.active + ", href=" + this.href + ")";
        }
    }
}
