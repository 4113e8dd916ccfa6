package com.evdarix.lib.pdfreader.util.display;

/**
 * Interface to identify an object that executes a specific task/job
 */
public interface Job {

    /**
     * Executes the job/task
     */
    void execute();
}
