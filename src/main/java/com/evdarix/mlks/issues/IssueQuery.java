package com.evdarix.mlks.issues;

import com.evdarix.lib.mlkc.model.KCIssue;

import io.realm.Sort;

/**
 * Query types passed to IssueRepository.getIssues. Only ParentQuery and VersionQuery produce
 * results there; any other subclass yields null.
 */
public interface IssueQuery {

    /**
     * Une classe de base pour toute query
     */
    abstract class Query {

        /**
         * Le object id de la version parente
         */
        private final String versionId;

        /**
         * L'object id de l'object qui fait la requête
         */
        private final String objectId;

        /**
         * Constructeur de la requête
         *
         * @param versionId L'object id pour la version parente
         * @param objectId  L'object id de l'object qui fait la requête
         */
        protected Query(
                String versionId,
                String objectId
        ) {
            this.versionId = versionId;
            this.objectId = objectId;
        }

        public String getVersionId() {
            return versionId;
        }

        public String getObjectId() {
            return objectId;
        }
    }

    /**
     * Une requête pour les issues rattachées à une issue parente
     */
    final class ParentQuery extends Query {

        /**
         * Une issue parente
         * pour retrouver
         * les autres issues vers
         * celle-ci
         */
        private final KCIssue parentIssue;

        /**
         * Constructeur de la requête
         *
         * @param versionId   L'object id pour la version parente
         * @param objectId    L'object id de l'object qui fait la requête
         * @param parentIssue L'issue parente, référencée par `addInParentIssue`
         */
        public ParentQuery(
                String versionId,
                String objectId,
                KCIssue parentIssue
        ) {
            super(versionId, objectId);
            // Must not be null: building the query reads its object id to find the child issues.
            this.parentIssue = parentIssue;
        }

        public KCIssue getParentIssue() {
            return parentIssue;
        }
    }

    /**
     * Une requête pour les issues d'une version
     */
    final class VersionQuery extends Query {

        /**
         * Vrai si les issues devrait être dans le catalogue
         */
        private final boolean inCatalog;

        /**
         * Un champs de tri
         */
        private final String sortField;

        /**
         * Un ordre de tri
         */
        private final Sort sortOrder;

        /**
         * Constructeur de la requête
         *
         * @param versionId  L'object id pour la version parente
         * @param objectId   L'object id de l'object qui fait la requête
         * @param inCatalog  Vrai si les issues devrait être dans le catalogue
         * @param sortField  Un champs sur l'issue pour trier
         * @param sortOrder  Un ordre de tri
         */
        public VersionQuery(
                String versionId,
                boolean inCatalog,
                String sortField,
                Sort sortOrder,
                String objectId
        ) {
            // objectId comes last in this constructor but goes second to the base class.
            // versionId, sortField and objectId are all Strings, so a swapped argument still
            // compiles.
            super(versionId, objectId);
            this.inCatalog = inCatalog;
            // Used as the sort key on KCIssue when the database query is built, so it must name a
            // field of that class.
            this.sortField = sortField;
            this.sortOrder = sortOrder;
        }

        public boolean isInCatalog() {
            return inCatalog;
        }

        public String getSortField() {
            return sortField;
        }

        public Sort getSortOrder() {
            return sortOrder;
        }
    }
}
