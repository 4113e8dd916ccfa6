/*
 * Gives each loader an IssueRepository fixed at construction, which subclasses query in load() and
 * report through the callback inherited from Loader.
 */
package com.evdarix.mlks.module.kiosk.title.loader;

import com.evdarix.mlks.issues.IssueRepository;

public abstract class RepositoryLoader<R, A> extends Loader<R, A> {

    protected final IssueRepository repository;

    public RepositoryLoader(IssueRepository repository) {
        this.repository = repository;
    }
}
