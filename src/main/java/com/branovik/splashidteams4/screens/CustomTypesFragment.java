package com.branovik.splashidteams4.screens;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.model.Settings;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.teamsid.R;

import java.util.ArrayList;

/**
 * Lists custom types from the local database. Type 0 shows templates whose userId is the session
 * owner. Any other type shows templates owned by someone else that have a userId and an orgId.
 */
public class CustomTypesFragment extends BaseScreenFragment implements SwipeRefreshLayout.OnRefreshListener {
    ArrayList<Settings> types = new ArrayList();
    CustomTypesFragment.TypesAdapter adapter = null;
    ListView listView = null;
    int type = 0;
    Detail user = null;

    public static CustomTypesFragment newInstance(int type) {
        CustomTypesFragment fragment = new CustomTypesFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance removes itself instead of being rebuilt
        if (savedInstanceState != null) {
            this.getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } else {
            this.type = this.getArguments().getInt("type");
            // The host activity must be CustomTypesActivity. user stays null on the restored
            // path.
            this.user = ((CustomTypesActivity) this.getActivity()).user;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_custom_types, null);
        // A restored instance, which onCreate removes, gets no view, and listView stays null for
        // it.
        if (savedInstanceState == null && this.getActivity() != null) {
            this.listView = (ListView) rootView.findViewById(R.id.lv_custom_types);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Only owned types (type 0) open the editor; in the other mode taps do
                    // nothing.
                    if (CustomTypesFragment.this.type == 0) {
                        Intent intent = new Intent();
                        intent.setClass(CustomTypesFragment.this.getActivity(), AddTypeScreenActivity.class);
                        intent.putExtra("template", CustomTypesFragment.this.types.get(i));
                        // Request code 4098. onActivityResult only passes results on to super.
                        CustomTypesFragment.this.startActivityForResult(intent, 4098);
                    }

                }
            });
            this.loadTypes();
            return rootView;
        } else {
            return null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Every resume asks the server for all types. The list is rebuilt from the database when the
     * list response arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        (new TeamsApi()).getAllTypes(this, this.getActivity());
    }

    @Override
    public void onSuccess(ApiConfig.ApiOperation operation, int status, String message) {
        super.onSuccess(operation, status, message);
    }

    @Override
    public void onDataReceived(ApiConfig.ApiOperation operation, int status, String message, Object result) {
        super.onDataReceived(operation, status, message, result);
    }

    @Override
    public void onDataReceived(ApiConfig.ApiOperation operation, int status, String message, ArrayList<?> list) {
        super.onDataReceived(operation, status, message, list);
        // The response may arrive off the UI thread, so the reload is posted to it. A response
        // that arrives after the fragment left its activity is dropped.
        if (this.getActivity() == null)
            return;
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomTypesFragment.this.loadTypes();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static int dpToPx(float dp) {
        // Uses the system display density; the cast truncates. For example 20dp at density 2.0
        // gives 40px, and 15dp at 1.5 gives 22px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    void loadTypes() {
        // Every call reads all templates again and builds a fresh adapter, so the list always
        // mirrors the database.
        ArrayList<Settings> lst = (new TeamsDatabase(this.getActivity())).loadTemplates(this.getActivity());
        this.types.clear();
        int i;
        if (this.type == 0) {
            for (i = 0; i < lst.size(); ++i) {
                // A template belongs to the session user when its userId equals the owner id.
                if (lst.get(i).userId != null && lst.get(i).userId.equals(this.user.getUserId())) {
                    this.types.add(lst.get(i));
                }
            }
        } else {
            for (i = 0; i < lst.size(); ++i) {
                // Shared types need a userId and an orgId that are both present and not the literal
                // string "null", and a userId other than the owner id.
                if (lst.get(i).userId != null && !lst.get(i).userId.equals("null") && !lst.get(i).userId.equals(this.user.getUserId()) && lst.get(i).orgId != null && !lst.get(i).orgId.equals("null")) {
                    this.types.add(lst.get(i));
                }
            }
        }

        this.adapter = new CustomTypesFragment.TypesAdapter();
        this.listView.setAdapter(this.adapter);
    }

    @Override
    public void onRefresh() {
    }

    class TypesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return CustomTypesFragment.this.types.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0L;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new TextView is built for every row; the recycled view is ignored.
            TextView tv_view = new TextView(CustomTypesFragment.this.getActivity());
            tv_view.setPadding(CustomTypesFragment.dpToPx(20.0F), CustomTypesFragment.dpToPx(15.0F), CustomTypesFragment.dpToPx(20.0F), CustomTypesFragment.dpToPx(15.0F));
            tv_view.setText(CustomTypesFragment.this.types.get(i).name);
            tv_view.setTypeface(CustomTypesFragment.this.typefaceRegular);
            // The size is in sp, so the 16 scales with the user's font size setting.
            tv_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            return tv_view;
        }
    }
}
