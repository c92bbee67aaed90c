/*
 * Runs a background sync. It loads the stored credentials and, if there are any, starts three
 * separate threads. One fetches the organization, one the account info and one the settings from
 * the API, and each stores what it gets locally using the credentials' key. doInBackground returns
 * as soon as the threads are started, so onPostExecute can run before any fetch finishes. The
 * three threads run in no fixed order relative to one another. Each thread catches and prints its
 * own exceptions, so one failing fetch does not stop the others.
 */
package com.branovik.splashidteams4.database;

import android.content.Context;
import android.os.AsyncTask;

import com.branovik.splashidteams4.api.ResponseParser;
import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.model.Credentials;

public class SyncTask  extends AsyncTask {

    /**
     * Read by all three worker threads for their API and database calls.
     */
    Context context = null;

    public SyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // With no stored credentials nothing is fetched and the task just returns null.
        TeamsDatabase td = new TeamsDatabase(context);
        Credentials credentials = td.loadUser();
        if(credentials != null) {
            saveOrganization(credentials.getKey());
            saveUserRecords(credentials.getKey());
            saveOrgRecords(credentials.getKey());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }

    void saveOrganization(final byte[] key) {
        // Within this one thread the steps run in order: fetch the organization JSON, save it as
        // the profile with the key, then parse members and then teams from that same string.
        Thread t = (new Thread() {
            public void run() {
                super.run();
                try {
                    String json1 = (new TeamsApi()).fetchOrganization(context);
                    TeamsDatabase db = new TeamsDatabase(context);
                    db.saveProfile(json1, key);
                    (new ResponseParser()).saveMembers(json1, context);
                    (new ResponseParser()).saveTeams(json1, context);
                } catch (Exception e) {
                    // An exception at any step skips the remaining steps of this thread only.
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    void saveUserRecords(final byte[] key) {
        // Passes the account info JSON to saveRecords with false as its third argument.
        // saveOrgRecords passes true there, and that is the only difference between the two calls.
        Thread t2 = (new Thread() {
            public void run() {
                super.run();
                try {
                    String json2 = (new TeamsApi()).fetchAccountInfo(context);
                    (new ResponseParser()).saveRecords(json2, key, false, true, context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t2.start();
    }

    void saveOrgRecords(final byte[] key) {
        Thread t3 = (new Thread() {
            public void run() {
                super.run();
                try {
                    // Here the settings JSON goes to saveRecords with true as the third argument.
                    String json3 = (new TeamsApi()).fetchSettings(context);
                    (new ResponseParser()).saveRecords(json3, key, true, true, context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t3.start();
    }

}
