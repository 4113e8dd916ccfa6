/*
 * Brings an older Realm database schema up to the current layout when Realm opens it with a higher
 * schema version. migrate runs each step whose version is above oldVersion, in increasing order,
 * so a database at version 1 gets the KCTitle, press review and KCTicket steps in turn. Each step
 * first checks whether its class or field already exists and skips the change if so, so a repeated
 * run doesn't fail on a duplicate.
 */
package com.evdarix.lib.mlkc.utilities;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.Date;

public class KCRealmMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // These are separate ifs, not else-if, so a version 0 database passes through all four
        // steps; a new step goes last, under the next version number, which must match the schema
        // version set in RealmManager.
        if (oldVersion < 1) {
            migrateTag(schema);
        }

        if (oldVersion < 2) {
            migrateKCTitle(schema);
        }

        if (oldVersion < 3) {
            migratePressReview(schema);
        }

        if (oldVersion < 4) {
            migrateKCTicket(schema);
        }
    }

    private void migrateKCTicket(RealmSchema schema) {
        if (!schema.get("KCTicket").getFieldNames().contains("isDownloadLimitExceeded")) {
            schema.get("KCTicket")
                    .addField("isDownloadLimitExceeded", boolean.class, FieldAttribute.REQUIRED);
        }
    }

    private void migratePressReview(RealmSchema schema) {
        if (!schema.contains("RealmPressReviewSection")) {
            // mid is required and the primary key, so each stored section is unique by mid, the
            // same key the section diff callback uses to match items.
            schema.create("RealmPressReviewSection")
                    .addField("mid", String.class, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String.class, FieldAttribute.REQUIRED)
                    .addField("active", boolean.class)
                    .addField("href", String.class, FieldAttribute.REQUIRED)
                    .addField("position", int.class);
        }

        // Sections are created before articles because the article's section link looks up the
        // RealmPressReviewSection schema; when neither class exists, reversing the two blocks
        // leaves that link with no section schema to point to.
        if (!schema.contains("RealmPressReviewArticle")) {
            schema.create("RealmPressReviewArticle")
                    .addField("mid", String.class, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
                    .addField("title", String.class, FieldAttribute.REQUIRED)
                    .addField("content", String.class, FieldAttribute.REQUIRED)
                    .addField("author", String.class, FieldAttribute.REQUIRED)
                    .addField("backgroundImage", String.class, FieldAttribute.REQUIRED)
                    .addField("logoImage", String.class, FieldAttribute.REQUIRED)
                    .addField("hideBefore", Date.class)
                    .addField("hideAfter", Date.class)
                    .addField("active", boolean.class)
                    .addField("date", Date.class)
                    .addField("type", int.class)
                    .addField("issueMid", String.class, FieldAttribute.REQUIRED)
                    .addField("articleMid", String.class, FieldAttribute.REQUIRED)
                    .addField("page", int.class)
                    .addRealmObjectField("section", schema.get("RealmPressReviewSection"));
        }
    }

    private void migrateTag(RealmSchema schema) {
        if (!schema.contains("Tag")) {
            schema.create("Tag")
                    .addField("mMid", String.class, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
                    .addField("mTitleMid", String.class, FieldAttribute.REQUIRED)
                    .addField("mNumeo", String.class, FieldAttribute.REQUIRED);
        }
    }

    private void migrateKCTitle(RealmSchema schema) {
        if (!schema.get("KCTitle").getFieldNames().contains("mIsFavorite")) {
            schema.get("KCTitle")
                    .addField("mIsFavorite", boolean.class);
        }
    }

}
