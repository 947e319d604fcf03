package com.mivorio.dev710560.app880775;

import android.os.AsyncTask;

/** A track-info lookup that a screen keeps while it runs and cancels when it is no longer wanted. */
public abstract class MetadataTask<Result> extends AsyncTask<Object, Void, Result> {
}
