/*
 * Shows the user's custom types in two tabs backed by TypesPagerAdapter. onCreate reads the
 * signed-in user from the "user" extra and looks up the fingerprint service. Both are kept in
 * public fields for the pages to read. The tab bar is then tied to the pager.
 */
package com.branovik.splashidteams4.screens;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.branovik.splashidteams4.controllers.TypesPagerAdapter;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.teamsid.R;

/**
 * The user's custom types in two tabs, "MY TYPES" and "SHARED WITH ME" (TypesPagerAdapter). Its
 * CustomTypesFragment pages read the signed-in user from here.
 */
public class CustomTypesActivity extends BaseActivity {

	/**
	 * Null when the starting Intent has no "user" extra.
	 */
	public Detail user;
	public FingerprintManager fingerprintManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_types);
		user = (Detail) getIntent().getSerializableExtra("user");
		// Looked up once here, so the pages share one instance.
		fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		ViewPager pager = (ViewPager) findViewById(R.id.vp_types);
		// The adapter gets this activity as well as the fragment manager.
		pager.setAdapter(new TypesPagerAdapter(getSupportFragmentManager(), this));
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
	}
}
