/*
 * Models a JSON payload holding a list of articles. Each article has text strings, two image
 * strings, two hide strings, a nullable active flag, a TargetDto naming a type, an issueMid, an
 * articleMid and a page, and a DateDto of three ints. The fields are private, tagged with Gson
 * @SerializedName keys and never assigned here, so they are filled only by reflection or stay null
 * or 0. equals and hashCode cover every field and recurse through the list into ArticleDto, then
 * TargetDto and DateDto, so two payloads compare by content all the way down.
 */
package com.evdarix.lib.mlkc.pressreview;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PressReviewRetrieveArticlesDto {
    public final List<ArticleDto> getArticles() {
        return this.articles;
    }

    /**
     * When the key "articles" is absent the field stays null; a null list equals only another null
     * list and hashes to 0.
     */
    @SerializedName("articles")
    private List<ArticleDto> articles;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof PressReviewRetrieveArticlesDto) {
                PressReviewRetrieveArticlesDto that = ((PressReviewRetrieveArticlesDto) other);
                // List.equals compares position by position, so the same articles in another order
                // are not equal.
                if (Intrinsics.areEqual(this.articles, that.articles)) {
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
        List<ArticleDto> articles = this.articles;
        int result = articles != null ? articles.hashCode() : 0;
        return result;
    }

    @Override
    public String toString() {
        return "PressReviewRetrieveArticlesDto(articles=" + this.articles + ")";
    }

    /**
     * Every reference field, active included, may be null. The getters return the raw field with
     * no defaults, so each caller must handle null.
     */
    public static final class ArticleDto {
        public final String getMid() {
            return this.mid;
        }

        public final String getTitle() {
            return this.title;
        }

        public final String getContent() {
            return this.content;
        }

        public final String getAuthor() {
            return this.author;
        }

        public final String getBackgroundImage() {
            return this.backgroundImage;
        }

        public final String getLogoImage() {
            return this.logoImage;
        }

        public final String getHideBefore() {
            return this.hideBefore;
        }

        public final String getHideAfter() {
            return this.hideAfter;
        }

        /**
         * Because the flag is a boxed Boolean, null, TRUE and FALSE are three distinct states in
         * equals and hashCode. This differs from the primitive flag in SectionDto.
         */
        public final Boolean getActive() {
            return this.active;
        }

        public final PressReviewRetrieveArticlesDto.ArticleDto.TargetDto getTarget() {
            return this.target;
        }

        public final PressReviewRetrieveArticlesDto.ArticleDto.DateDto getDate() {
            return this.date;
        }

        @SerializedName("mid")
        private String mid;
        @SerializedName("title")
        private String title;
        @SerializedName("content")
        private String content;
        @SerializedName("author")
        private String author;
        @SerializedName("backgroundImage")
        private String backgroundImage;
        @SerializedName("logoImage")
        private String logoImage;
        @SerializedName("hideBefore")
        private String hideBefore;
        @SerializedName("hideAfter")
        private String hideAfter;
        @SerializedName("active")
        private Boolean active;
        @SerializedName("target")
        private PressReviewRetrieveArticlesDto.ArticleDto.TargetDto target;
        @SerializedName("date")
        private PressReviewRetrieveArticlesDto.ArticleDto.DateDto date;

        public ArticleDto() {
            super();
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof PressReviewRetrieveArticlesDto.ArticleDto) {
                    PressReviewRetrieveArticlesDto.ArticleDto that = ((PressReviewRetrieveArticlesDto.ArticleDto) other);
                    // All eleven fields must match through null-safe areEqual. target and date are
                    // compared with their own equals, so distinct TargetDto or DateDto instances
                    // with equal content still count as equal.
                    if ((Intrinsics.areEqual(this.mid, that.mid)) && (Intrinsics.areEqual(this.title, that.title)) && (Intrinsics.areEqual(this.content, that.content)) && (Intrinsics.areEqual(this.author, that.author)) && (Intrinsics.areEqual(this.backgroundImage, that.backgroundImage)) && (Intrinsics.areEqual(this.logoImage, that.logoImage)) && (Intrinsics.areEqual(this.hideBefore, that.hideBefore)) && (Intrinsics.areEqual(this.hideAfter, that.hideAfter)) && (Intrinsics.areEqual(this.active, that.active)) && (Intrinsics.areEqual(this.target, that.target)) && (Intrinsics.areEqual(this.date, that.date))) {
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
            // This folds the fields with multiplier 31 in declaration order, starting from mid and
            // title, with null counting as 0. An article whose fields are all null therefore stays
            // at 0 through every step.
            int result = ((this.mid != null ? this.mid.hashCode() : 0) * 31) + ((this.title != null ? this.title.hashCode() : 0));
            result = ((result * 31) + ((this.content != null ? this.content.hashCode() : 0)));
            result = ((result * 31) + ((this.author != null ? this.author.hashCode() : 0)));
            result = ((result * 31) + ((this.backgroundImage != null ? this.backgroundImage.hashCode() : 0)));
            result = ((result * 31) + ((this.logoImage != null ? this.logoImage.hashCode() : 0)));
            result = ((result * 31) + ((this.hideBefore != null ? this.hideBefore.hashCode() : 0)));
            result = ((result * 31) + ((this.hideAfter != null ? this.hideAfter.hashCode() : 0)));
            Boolean active = this.active;
            // Boolean.hashCode gives 1231 for true and 1237 for false. So with every other field
            // null and active TRUE, the result is ((0*31+1231)*31+0)*31+0 = 1182991.
            int activeHash = active != null ? active.hashCode() : 0;
            PressReviewRetrieveArticlesDto.ArticleDto.TargetDto target = this.target;
            int targetHash = target != null ? target.hashCode() : 0;
            PressReviewRetrieveArticlesDto.ArticleDto.DateDto date = this.date;
            int dateHash = date != null ? date.hashCode() : 0;
            // active, target and date are folded last in that order; swapping them changes the
            // hash but not equality.
            return ((((result * 31) + activeHash) * 31) + targetHash) * 31 + dateHash;
        }

        @Override
        public String toString() {
            return "ArticleDto(mid=" + this.mid + ", title=" + this.title + ", content=" + this.content + ", author=" + this.author + ", backgroundImage=" + this.backgroundImage + ", logoImage=" + this.logoImage + ", hideBefore=" + this.hideBefore + ", hideAfter=" + this.hideAfter + ", active=" + this.active + ", target=" + this.target + ", date=" + this.date + ")";
        }

        /**
         * The three plain ints have no range checks. If reflection sets nothing they all stay 0,
         * so an unset date compares equal to one explicitly holding zeros.
         */
        public static final class DateDto {
            public final int getYear() {
                return this.year;
            }

            public final int getMonth() {
                return this.month;
            }

            public final int getDay() {
                return this.day;
            }

            @SerializedName("year")
            private int year;
            @SerializedName("month")
            private int month;
            @SerializedName("day")
            private int day;

            public DateDto() {
                super();
            }

            @Override
            public boolean equals(Object other) {
                if (this != other) {
                    if (other instanceof PressReviewRetrieveArticlesDto.ArticleDto.DateDto) {
                        PressReviewRetrieveArticlesDto.ArticleDto.DateDto that = ((PressReviewRetrieveArticlesDto.ArticleDto.DateDto) other);
                        if ((this.year == that.year) && (this.month == that.month) && (this.day == that.day)) {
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
                // For example, year 1, month 2 and day 3 give (1*31+2)*31+3 = 1026. Different
                // dates can collide: year 0, month 1, day 0 and year 0, month 0, day 31 both hash
                // to 31, and equals still tells them apart.
                return (((this.year * 31) + this.month) * 31) + this.day;
            }

            @Override
            public String toString() {
                return "DateDto(year=" + this.year + ", month=" + this.month + ", day=" + this.day + ")";
            }
        }

        /**
         * All four fields are nullable. Nothing here ties which of issueMid, articleMid or page is
         * set to the value of type.
         */
        public static final class TargetDto {
            public final String getType() {
                return this.type;
            }

            public final String getIssueMid() {
                return this.issueMid;
            }

            public final String getArticleMid() {
                return this.articleMid;
            }

            /**
             * The return type is Integer, so an absent page gives null, and unboxing it straight
             * to int throws NullPointerException.
             */
            public final Integer getPage() {
                return this.page;
            }

            @SerializedName("type")
            private String type;
            @SerializedName("issueMid")
            private String issueMid;
            @SerializedName("articleMid")
            private String articleMid;
            @SerializedName("page")
            private Integer page;

            public TargetDto() {
                super();
            }

            @Override
            public boolean equals(Object other) {
                if (this != other) {
                    if (other instanceof PressReviewRetrieveArticlesDto.ArticleDto.TargetDto) {
                        PressReviewRetrieveArticlesDto.ArticleDto.TargetDto that = ((PressReviewRetrieveArticlesDto.ArticleDto.TargetDto) other);
                        if ((Intrinsics.areEqual(this.type, that.type)) && (Intrinsics.areEqual(this.issueMid, that.issueMid)) && (Intrinsics.areEqual(this.articleMid, that.articleMid)) && (Intrinsics.areEqual(this.page, that.page))) {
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
                String type = this.type;
                int typeHash = (type != null ? type.hashCode() : 0);
                int result = ((((typeHash * 31) + ((this.issueMid != null ? this.issueMid.hashCode() : 0))) * 31) + ((this.articleMid != null ? this.articleMid.hashCode() : 0))) * 31;
                Integer page = this.page;
                // A null page adds 0, and Integer.hashCode returns the value itself. So page null
                // and page 0 hash the same, while equals still separates them.
                return (result + (((page == null) ? 0 : page.hashCode())));
            }

            @Override
            public String toString() {
                return "TargetDto(type=" + this.type + ", issueMid=" + this.issueMid + ", articleMid=" + this.articleMid + ", page=" + this.page + ")";
            }
        }
    }
}
