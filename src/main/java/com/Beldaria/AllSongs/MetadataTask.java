package com.Beldaria.AllSongs;

import android.os.AsyncTask;

/**
 * The track info lookups. An activity keeps the running one in a single field so that closing
 * the progress dialog, or the activity itself, can cancel it; a cancelled task delivers nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
