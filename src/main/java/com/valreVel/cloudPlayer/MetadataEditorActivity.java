/*
 * Lets the user edit the title, artist, album, album artist, composer, genre, track, disc and year
 * of one or more media items whose ids come in the "ItemIds" extra, then writes the changed fields
 * back to the NGMediaStore media table. The fragment loads the items' rows with a CursorLoader and
 * merges them into one value per field, marking fields that differ across items with "*". It
 * records each EditText's state in its view tag as loaded, clean or edited. Text watchers flip
 * tags to edited as the user types. When the activity closes, saveChanges gathers only the edited
 * fields into ContentValues and posts one MetadataUpdateTask to the worker handler, which runs the
 * provider update for all selected ids.
 */
package com.valreVel.cloudPlayer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class MetadataEditorActivity extends BaseActivity
{
	/**
	 * View-tag states for each field: LOADED while the code itself fills the field, CLEAN once the
	 * field matches the stored data, EDITED after the user changed it. Tags are compared with ==,
	 * which works because autoboxing and Integer.valueOf return the same cached Integer instance
	 * for these small values.
	 */
	public static final Integer LOADED_TAG = 0;
	public static final Integer CLEAN_TAG = 1;

	public static Integer getEditedTag()
	{
		return EDITED_TAG;
	}

	public static Integer getLoadedTag()
	{
		return LOADED_TAG;
	}

	public static Integer getCleanTag()
	{
		return CLEAN_TAG;
	}

	public static final Integer EDITED_TAG = 2;

	/**
	 * The ids go in as a Long[] extra under "ItemIds". onCreate passes all the extras to the
	 * fragment as its arguments, and getItemIds reads them back from there.
	 */
	public static Intent createIntent(Context context, Long[] items)
	{
		Intent intent = new Intent(context, MetadataEditorActivity.class);
		intent.putExtra("ItemIds", items);
		return intent;
	}

	/**
	 * Applies one set of column values to every media row matched by the selection. Any exception
	 * from the provider is logged and swallowed rather than thrown to the thread running the task,
	 * and the analytics event is logged only when update returns normally.
	 */
	public static class MetadataUpdateTask implements Runnable
	{
		public Context context = null;
		public ContentValues values = null;
		public String selection = null;

		public MetadataUpdateTask(Context context, String selection, ContentValues values)
		{
			this.context = context;
			this.selection = selection;
			this.values = values;
		}

		@Override
		public void run()
		{
			try
			{
				context.getContentResolver().update(NGMediaStore.Media.contentUri, values, selection, null);
				App.logEvent(context, "dt_song_metadata_edited");
			}
			catch (Exception e)
			{
				Log.e("MetadataEditorActivity", "update error", e);
			}
		}
	}

	@Override
	public void closeActivity()
	{
		// saveChanges runs before the base close because it reads the fragment's EditTexts. It
		// only posts the write and returns without waiting for the update.
		Context context = getApplicationContext();
		metadataFragment.saveChanges(context, workerHandler);
		super.closeActivity();
	}

	public MetadataEditorFragment metadataFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Context context = getApplicationContext();

		// The home/up button is restyled as a save button: a tinted done icon with a "save"
		// content description.
		getSupportActionBar().setHomeActionContentDescription(R.string.save);

		Resources resources = context.getResources();
		Drawable saveIcon = resources.getDrawable(R.drawable.ic_done_white_36dp);
		getSupportActionBar().setHomeAsUpIndicator(tintDrawable(saveIcon));

		FragmentTransaction fragmentTransaction;
		FragmentManager fragmentManager = getSupportFragmentManager();

		// re-find the fragment on rotation for example
		if (savedInstanceState != null)
		{
			String METADATA_EDITOR_FRAGMENT_TAG = "MetadataEditorFragment";
			// On recreation the fragment manager has already restored the fragment, so it is found
			// by the same tag used in the add below instead of a second copy being added.
			metadataFragment = (MetadataEditorFragment)fragmentManager.findFragmentByTag(METADATA_EDITOR_FRAGMENT_TAG);
		}

		// create the fragment if needed
		if (metadataFragment == null)
		{
			Intent intent = getIntent();

			metadataFragment = new MetadataEditorFragment();
			metadataFragment.setArguments(intent.getExtras());
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.main_container, metadataFragment, "MetadataEditorFragment");
			fragmentTransaction.commit();
		}
	}

	@Override
	public int getTitleResId()
	{
		return R.string.save;
	}

	/**
	 * Forwards each finished text change to the fragment. Only a weak reference to the fragment is
	 * held, so the listener attached to the EditText does not keep the fragment reachable; once
	 * the fragment has been collected, changes are ignored.
	 */
	public static class MetadataTextWatcher implements TextWatcher
	{
		public WeakReference fragmentRef = null;

		public MetadataTextWatcher(MetadataEditorFragment fragment, EditText edit)
		{
			this.fragmentRef = new WeakReference<MetadataEditorFragment>(fragment);
			this.editText = edit;
		}

		public EditText editText = null;

		@Override
		public void afterTextChanged(Editable s)
		{
			MetadataEditorFragment fragment = (MetadataEditorFragment)fragmentRef.get();
			if (fragment != null)
			{
				fragment.onFieldTextChanged(editText);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}

	public static class MetadataEditorFragment extends BaseFragment implements LoaderManager.LoaderCallbacks
	{
		public EditText titleEdit = null;
		public EditText artistEdit = null;
		public EditText albumEdit = null;
		public EditText albumArtistEdit = null;
		public EditText composerEdit = null;
		public EditText genreEdit = null;
		public EditText trackNumberEdit = null;
		public EditText discNumberEdit = null;
		public EditText yearEdit = null;
		public Long[] itemIds = null;

		/**
		 * Adds the field only when its tag is EDITED, and resets the tag to CLEAN so a second save
		 * does not repeat it. The text "*" is the mixed-values marker set by populateFields and is
		 * never written.
		 */
		public static void putIfEdited(ContentValues values, String key, EditText editText)
		{
			if (editText.getTag() != getEditedTag())
			{
				return;
			}

			// found an edited value, clean up the tag and "add" it to the
			// values if the text isn't the same as the sentinel value.
			editText.setTag(getCleanTag());

			String text = editText.getText().toString();
			if ("*".equals(text))
			{
				return;
			}

			values.put(key, text);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);

			// if the view tags were saved, the views were already filled
			// from the cursor, so the data isn't loaded again
			if (savedInstanceState != null && savedInstanceState.containsKey("ViewTags"))
			{
				return;
			}

			// In batch mode a centred long toast shows the editing_multiple_songs message before
			// loading.
			if (getItemIds().length > 1)
			{
				Context context = getContext();
				if (context != null)
				{
					Toast toast = Toast.makeText(context.getApplicationContext(), R.string.editing_multiple_songs, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}

			LoaderManager loaderManager = getLoaderManager();
			// The loader delivers its cursor to onLoadFinished, which fills the fields once and
			// then destroys the loader.
			loaderManager.initLoader(LOAD_ITEMS, null, this);
		}

		/**
		 * Reads the ids lazily from the arguments and caches them. If the arguments or the
		 * "ItemIds" extra are missing, this ends in a NullPointerException.
		 */
		public final Long[] getItemIds()
		{
			if (itemIds != null)
			{
				return itemIds;
			}

			Bundle bundle = getArguments();
			Serializable serializable = bundle.getSerializable("ItemIds");

			// if the extra didn't come back as a Long[], convert it element by element
			if (serializable instanceof Long[])
			{
				itemIds = (Long[])serializable;
			}
			else
			{
				// Each element must be a Long, or the cast throws a ClassCastException.
				Object[] objects = (Object[])serializable;
				itemIds = new Long[objects.length];
				for (int i = 0; i < objects.length; i++)
				{
					itemIds[i] = (Long)objects[i];
				}
			}
			return itemIds;
		}

		public final EditText[] getEditTexts()
		{
			// This order is the index order of the "ViewTags" and "ViewViss" arrays in save and
			// restore, so reordering it would apply saved states to the wrong fields.
			return new EditText[]{titleEdit, artistEdit, albumEdit, albumArtistEdit, composerEdit, genreEdit, trackNumberEdit, discNumberEdit, yearEdit};
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return inflater.inflate(R.layout.metadata_editor, container, false);
		}

		/**
		 * Loader id shared by initLoader and destroyLoader.
		 */
		private static final int LOAD_ITEMS = 448725044;

		/**
		 * Builds an IN clause from the ids; for example, {5, 9} gives "_id IN (5,9)". The trailing
		 * comma is dropped by shortening the builder by one character, so at least one id is
		 * required.
		 */
		public final String buildSelection()
		{
			StringBuilder selection = new StringBuilder();
			selection.append("_id IN (");

			Long[] items = getItemIds();
			for (Long id : items)
			{
				selection.append(String.valueOf(id));
				selection.append(",");
			}
			selection.setLength(selection.length() - 1);
			selection.append(")");

			return selection.toString();
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			titleEdit = (EditText)view.findViewById(R.id.title);
			artistEdit = (EditText)view.findViewById(R.id.artist);
			albumEdit = (EditText)view.findViewById(R.id.album);
			albumArtistEdit = (EditText)view.findViewById(R.id.album_artist);
			composerEdit = (EditText)view.findViewById(R.id.composer);
			genreEdit = (EditText)view.findViewById(R.id.genre);
			trackNumberEdit = (EditText)view.findViewById(R.id.track_number);
			discNumberEdit = (EditText)view.findViewById(R.id.disc_number);
			yearEdit = (EditText)view.findViewById(R.id.year);

			EditText[] editTexts = getEditTexts();

			// These arrays exist only if onSaveInstanceState found a tag on every field.
			int[] viewTags = savedInstanceState == null ? null : savedInstanceState.getIntArray("ViewTags");
			int[] viewViss = savedInstanceState == null ? null : savedInstanceState.getIntArray("ViewViss");

			for (int i = 0; i < editTexts.length; i++)
			{
				EditText edit = editTexts[i];

				if (viewTags != null)
				{
					// Loaded until onViewStateRestored, so the restored text does not mark the
					// field as edited.
					edit.setTag(getLoadedTag());
				}

				// Visibility is restored from the saved 1 or 0 because loading is skipped on
				// restore, so fields hidden for a video would otherwise reappear.
				if (viewViss != null)
				{
					edit.setVisibility(viewViss[i] == 1 ? View.VISIBLE : View.GONE);
				}

				// Each field gets its own watcher, so onFieldTextChanged knows which view changed.
				MetadataTextWatcher textWatcher = new MetadataTextWatcher(this, edit);
				edit.addTextChangedListener(textWatcher);
			}

			// In batch mode title, track and disc are hidden, so they never become EDITED and
			// saveChanges never writes one value to all items.
			if (getItemIds().length > 1)
			{
				titleEdit.setVisibility(View.GONE);
				trackNumberEdit.setVisibility(View.GONE);
				discNumberEdit.setVisibility(View.GONE);
			}
		}

		@Override
		public void onViewStateRestored(Bundle savedInstanceState)
		{
			// The EditTexts have restored their text by now while tagged LOADED, so the watcher
			// ignored that text; only afterwards are the saved tags put back.
			super.onViewStateRestored(savedInstanceState);

			int[] viewTags = savedInstanceState == null ? null : savedInstanceState.getIntArray("ViewTags");
			if (viewTags != null)
			{
				EditText[] editTexts = getEditTexts();
				for (int i = 0; i < editTexts.length; i++)
				{
					editTexts[i].setTag(Integer.valueOf(viewTags[i]));
				}
				String album = albumEdit.getText().toString();
				// Re-derives the enabled state by the same rule as populateFields: album artist is
				// editable only when a single non-empty album is shown.
				albumArtistEdit.setEnabled(album.length() > 0 && !album.equals("*"));
			}
		}

		@Override
		public Loader onCreateLoader(int id, Bundle args)
		{
			Context context = getContext();
			if (context == null)
			{
				return null;
			}

			context = context.getApplicationContext();
			final Uri table = NGMediaStore.Media.contentUri;
			// TrackNumber carries both disc and track, and Type lets populateFields detect videos.
			final String[] projection = new String[]{"Title", "ArtistName", "AlbumName", "AlbumArtistName", "ComposerName", "GenreName", "TrackNumber", "Year", "Type"};

			String selection = buildSelection();
			return new CursorLoader(context, table, projection, selection, null, null);
		}

		@Override
		public void onLoadFinished(Loader loader, Object data)
		{
			populateFields(loader, (Cursor)data);
		}

		@Override
		public void onLoaderReset(Loader loader)
		{
		}

		/**
		 * Saves each field's tag and visibility by index. If any tag is still null, the fields
		 * were never filled, so nothing is saved and onActivityCreated loads them again after
		 * recreation.
		 */
		@Override
		public void onSaveInstanceState(Bundle savedState)
		{
			super.onSaveInstanceState(savedState);

			EditText[] editTexts = getEditTexts();
			int[] viewTags = new int[editTexts.length];
			int[] viewViss = new int[editTexts.length];
			for (int i = 0; i < editTexts.length; i++)
			{
				View view = editTexts[i];
				Object viewTag = view.getTag();
				if (viewTag == null)
				{
					return;
				}
				viewTags[i] = ((Integer)viewTag).intValue();
				viewViss[i] = view.getVisibility() == View.VISIBLE ? 1 : 0;
			}

			savedState.putIntArray("ViewTags", viewTags);
			savedState.putIntArray("ViewViss", viewViss);
		}

		public void populateFields(Loader loader, Cursor data)
		{
			Cursor cursor = data;
			if (cursor == null)
			{
				return;
			}

			int songCount = cursor.getCount();
			// With no rows the tags stay null, so onFieldTextChanged ignores typing and nothing
			// can be saved.
			if (songCount == 0 || !cursor.moveToFirst())
			{
				return;
			}

			EditText[] editTexts = getEditTexts();

			for (EditText e : editTexts)
			{
				// LOADED during filling, so the watcher calls triggered by the setText calls below
				// are ignored.
				e.setTag(getLoadedTag());
			}

			// Same order as values[0..5] and as the setText calls after the loop.
			int[] columnIndices = new int[]{cursor.getColumnIndex("Title"), cursor.getColumnIndex("ArtistName"), cursor.getColumnIndex("AlbumName"), cursor.getColumnIndex("AlbumArtistName"), cursor.getColumnIndex("ComposerName"), cursor.getColumnIndex("GenreName")};

			// 0 means no year seen yet and -1 means the years differ; for example, 2001, 2001,
			// 2005 goes 2001, 2001, -1, and once at -1 later rows are skipped.
			int year = 0;

			String[] values = new String[6];
			// Overwritten on every row, so it ends up describing the last row read.
			boolean isVideo = false;
			int colType = cursor.getColumnIndex("Type");
			do
			{
				int type = cursor.getInt(colType);
				isVideo = type == NGMediaStore.MediaType.Video.getValue();

				// Comparison is case-insensitive: titles "Rock", "rock", "Pop" give "Rock", then
				// "Rock", then "*". While a slot is still null, the current row's value is taken.
				for (int i = 0; i < values.length; i++)
				{
					String value = cursor.getString(columnIndices[i]);
					String currentValue = values[i];
					if (currentValue == null)
					{
						values[i] = value;
					}
					else if (!currentValue.equalsIgnoreCase(value))
					{
						// flag values that were different across the batch
						values[i] = "*";
					}
				}

				if (year != -1)
				{
					int songYear = cursor.getInt(cursor.getColumnIndex("Year"));
					if (year != songYear)
					{
						year = (year == 0) ? songYear : -1;
					}
				}

				// Only a single item shows track and disc. A stored 2007 splits into disc 2 and
				// track 7, and a zero part leaves its field empty.
				if (songCount == 1)
				{
					int colTrackNumber = cursor.getColumnIndex("TrackNumber");
					if (!cursor.isNull(colTrackNumber))
					{
						int trackNumber = cursor.getInt(colTrackNumber);
						int trackNumberPart = (trackNumber % 1000);
						int discNumberPart = (trackNumber / 1000);

						if (trackNumberPart > 0)
						{
							trackNumberEdit.setText(String.valueOf(trackNumberPart));
						}

						if (discNumberPart > 0)
						{
							discNumberEdit.setText(String.valueOf(discNumberPart));
						}
					}
				}

				if (!cursor.moveToNext())
				{
					break;
				}
			}
			while (true);

			// for unknowns, clear out the text fields
			for (int i = 0; i < values.length; i++)
			{
				if ("<unknown>".equals(values[i]))
				{
					values[i] = null;
				}
			}

			titleEdit.setText(values[0]);
			artistEdit.setText(values[1]);
			albumEdit.setText(values[2]);
			albumArtistEdit.setText(values[3]);
			composerEdit.setText(values[4]);
			genreEdit.setText(values[5]);

			// A year of -1 shows "*", a positive year shows the number, and 0 leaves the field
			// blank.
			if (year == -1)
			{
				yearEdit.setText("*");
			}
			else if (year > 0)
			{
				yearEdit.setText(String.valueOf(year));
			}

			// Album artist is editable only when one known album is shared; mixed or empty albums
			// disable it.
			boolean hasAlbum = !TextUtils.isEmpty(values[2]) && !"*".equals(values[2]);
			albumArtistEdit.setEnabled(hasAlbum);

			for (EditText e : editTexts)
			{
				// From here on, user typing changes the tags.
				e.setTag(getCleanTag());
			}

			if (isVideo)
			{
				// Videos keep only the title, genre and year fields.
				EditText[] videoEditTexts = new EditText[]{artistEdit, albumEdit, albumArtistEdit, composerEdit, trackNumberEdit, discNumberEdit};
				for (EditText e : videoEditTexts)
				{
					e.setVisibility(View.GONE);
				}
			}

			LoaderManager loaderManager = getLoaderManager();
			// Destroying the loader stops a later change to the media table from delivering a new
			// cursor and overwriting what the user typed.
			loaderManager.destroyLoader(LOAD_ITEMS);
		}

		/**
		 * Changes are ignored while the tag is LOADED or null, that is, while fields are being
		 * filled or restored. Typing exactly "*" returns the field to CLEAN so the marker is never
		 * saved, and album edits enable or disable album artist live.
		 */
		public void onFieldTextChanged(EditText editText)
		{
			Object editTextTag = editText.getTag();
			if (editTextTag == getCleanTag() || editTextTag == getEditedTag())
			{
				String text = editText.getText().toString();
				boolean hack = text.equals("*");
				editText.setTag(hack ? getCleanTag() : getEditedTag());

				if (editText.getId() == R.id.album)
				{
					albumArtistEdit.setEnabled(text.length() > 0 && !hack);
				}
			}
		}

		public void saveChanges(Context context, Handler workerHandler)
		{
			ContentValues values = new ContentValues();

			putIfEdited(values, "Title", titleEdit);
			putIfEdited(values, "ArtistName", artistEdit);
			putIfEdited(values, "ComposerName", composerEdit);
			putIfEdited(values, "GenreName", genreEdit);

			// Album and album artist are saved together. If either was edited, both are tagged
			// EDITED so both are written, except a field still showing "*".
			if (albumEdit.getTag() == getEditedTag() || albumArtistEdit.getTag() == getEditedTag())
			{
				albumEdit.setTag(getEditedTag());
				albumArtistEdit.setTag(getEditedTag());

				putIfEdited(values, "AlbumName", albumEdit);
				putIfEdited(values, "AlbumArtistName", albumArtistEdit);
			}

			if (trackNumberEdit.getTag() == getEditedTag() || discNumberEdit.getTag() == getEditedTag())
			{
				// Tags are cleared first so a later save does not resend the value.
				trackNumberEdit.setTag(getCleanTag());
				discNumberEdit.setTag(getCleanTag());

				int trackNumberPart = 0;
				int discNumberPart = 0;
				try
				{
					trackNumberPart = Integer.valueOf(trackNumberEdit.getText().toString());
				}
				catch (Exception ignored)
				{
				}
				try
				{
					discNumberPart = Integer.valueOf(discNumberEdit.getText().toString());
				}
				catch (Exception ignored)
				{
				}
				// The fields recombine into one number: track "7" and disc "2" give 7 + 2 × 1000 =
				// 2007. Blank or non-numeric text counts as 0, and a total of 0 writes nothing.
				int trackNumber = trackNumberPart + discNumberPart * 1000;
				if (trackNumber != 0)
				{
					values.put("TrackNumber", trackNumber);
				}
			}

			if (yearEdit.getTag() == getEditedTag())
			{
				yearEdit.setTag(getCleanTag());

				int year = 0;
				try
				{
					year = Integer.valueOf(yearEdit.getText().toString());
				}
				catch (Exception ignore)
				{
				}
				// Only positive years are written; blank, "*" or invalid text is dropped.
				if (year > 0)
				{
					values.put("Year", year);
				}
			}

			// With no edited fields, no update is posted.
			if (values.size() == 0)
			{
				return;
			}

			String selection = buildSelection();
			workerHandler.post(new MetadataUpdateTask(context, selection, values));
		}
	}
}
