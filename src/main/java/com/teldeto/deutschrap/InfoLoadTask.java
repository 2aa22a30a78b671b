package com.teldeto.deutschrap;

import android.os.AsyncTask;

/**
 * The common type of the track-info lookups, which the screens keep while one runs so they can
 * cancel it.
 */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
