/*
 * Starts loading an issue unless an IssueLoader task for the same issue mid is already among the
 * running tasks. It scans the IssueLoader tasks that Task.findAllTasks returns and compares their
 * mids with equals that treats two nulls as a match. It posts a new loader through
 * KioskCore.postToMain only when nothing matches, so repeated calls for one issue don't start a
 * second load of it.
 */
package com.evdarix.lib.mlkc.utilities;

import kotlin.jvm.internal.Intrinsics;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.operations.IssueLoader;

import java.util.Iterator;
import java.util.List;

public final class IssueOperations {
  public static final void startIssueOperation(KioskCore KCCtx, String issueMid) {
    Intrinsics.checkParameterIsNotNull(KCCtx, "KCCtx");
    Intrinsics.checkParameterIsNotNull(issueMid, "issueMid");
    List runningOperations = Task.findAllTasks(IssueLoader.class);

    Intrinsics.checkExpressionValueIsNotNull(runningOperations, "runningOperations");

    Iterator iterator = ((Iterable)runningOperations).iterator();

    // look for an operation already running for this issue
    Object existingOperation;
    do {
      if (!iterator.hasNext()) {
        existingOperation = null;
        break;
      }

      IssueLoader operation = (IssueLoader)iterator.next();

      if (Intrinsics.areEqual((Object) operation.getIssueMid(), (Object) issueMid)) {
        existingOperation = operation;
        break;
      }
    } while(true);

    // The loop leaves existingOperation null only when the iterator ran out without a match.
    if (existingOperation == null) {
      KCCtx.postToMain((Task)(new IssueLoader(KCCtx, issueMid)));
    }

  }
}
