/*
 * Shows the videos screen. On first creation it clears the shared sCloudSyncEnabled flag and adds
 * a VideosFragment to the main container; on recreation the restored fragment is kept and the flag
 * is left alone. It reports media routing as unavailable and returns the videos navigation item id
 * from getBottomInset.
 */
package com.valreVel.cloudPlayer;

import android.os.Bundle;

import androidx.appcompat.widget.SearchView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valreVel.cloudPlayerPro.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.VideosFragment;

public final class VideosActivity extends BasePlayerActivity implements SearchView.OnQueryTextListener {
	public static final VideosActivity.Companion companion = new VideosActivity.Companion((DefaultConstructorMarker) null);

	@Override
	public boolean canShowMediaRoute() {
		return false;
	}

	@Override
	public int getTitleResId() {
		return R.string.videos;
	}

	@Override
	public int getBottomInset() {
		return R.id.nav_videos;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			sCloudSyncEnabled = false;

			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			Intrinsics.checkNotNullExpressionValue(ft, "beginTransaction(...)");
			ft.add(R.id.main_container, new VideosFragment(), "VideosFragment");
			ft.commit();
		}
	}

	public static final class Companion {
		public Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
