/*
 * Builds a configurable alert dialog as a fragment. Callers chain setters that store each option
 * under a string key in the fragment's argument Bundle, and onCreateDialog reads those keys back
 * to build an AlertDialog with a title, message, buttons, an item list or an inflated custom
 * layout. The custom layout is searched for fixed view ids (edit text, user name and password,
 * checkbox, seek bar, number picker, positive/negative/neutral buttons), and each view found is
 * set up from the stored values. User actions reach overridable hooks such as onButtonClicked,
 * onItemClicked, onSeekBarChanged and onCancelled, and results are read back afterwards from views
 * in the live dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.widget.PinCodeView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class AlertDialogFragment extends BaseDialogFragment {
	/**
	 * Static entry used by the show listeners in onCreateDialog; it only forwards to
	 * showTitleDivider on the given fragment.
	 */
	public static void applyTitleDivider(final AlertDialogFragment d, final boolean addTitleDivider, final AlertDialog alert) {
		d.showTitleDivider(addTitleDivider, alert);
	}

	/**
	 * One shared instance that callers can pass to setTextValidator; it holds no state, so sharing
	 * it is harmless.
	 */
	public static UrlValidator URL_VALIDATOR = new UrlValidator();

	public static interface TextValidator {
		boolean validate(String text);
	}

	/**
	 * Checks text length against optional bounds, where -1 means that bound is not checked. Null
	 * text always fails.
	 */
	public static class LengthValidator implements TextValidator, Parcelable {
		public int minLength = -1;
		public int maxLength = -1;

		public LengthValidator() {
		}

		@Override
		public boolean validate(final String text) {
			if (text == null)
				return false;
			final int length = text.length();
			// Example: with minLength 3 and maxLength -1, "ab" fails here while "abc" passes both
			// checks.
			if (minLength != -1 && length < minLength)
				return false;
			if (maxLength != -1 && length > maxLength)
				return false;
			return true;
		}

		/**
		 * Leaves maxLength at -1, so only a lower bound applies; withMinLength(1) rejects only
		 * empty text.
		 */
		public static LengthValidator withMinLength(final int nChars) {
			final LengthValidator v = new LengthValidator();
			v.minLength = nChars;
			return v;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Reads the fields in the same order writeToParcel writes them, min first and then max.
		 */
		public LengthValidator(final Parcel in) {
			minLength = in.readInt();
			maxLength = in.readInt();
		}

		public static final Creator<LengthValidator> CREATOR = new Creator<LengthValidator>() {

			@Override
			public LengthValidator createFromParcel(final Parcel in) {
				return new LengthValidator(in);
			}

			@Override
			public LengthValidator[] newArray(final int size) {
				return new LengthValidator[size];
			}
		};

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeInt(minLength);
			dest.writeInt(maxLength);
		}
	};

	/**
	 * Accepts only non-empty text that matches the platform WEB_URL pattern as a whole.
	 */
	public static class UrlValidator implements TextValidator, Parcelable {
		@Override
		public boolean validate(final String text) {
			if (text == null || text.length() == 0)
				return false;
			// The text is lowercased first, and matches() requires the whole string to fit the
			// pattern, not just part of it.
			final Matcher m = Patterns.WEB_URL.matcher(text.toLowerCase());
			if (m != null && m.matches())
				return true;
			return false;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public UrlValidator() {
		}

		public UrlValidator(final Parcel in) {
		}

		public static final Creator<UrlValidator> CREATOR = new Creator<UrlValidator>() {

			@Override
			public UrlValidator createFromParcel(final Parcel in) {
				return new UrlValidator(in);
			}

			@Override
			public UrlValidator[] newArray(final int size) {
				return new UrlValidator[size];
			}
		};

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
		}
	}

	/**
	 * Formatter for the number picker that is carried in the Bundle as a Parcelable; it writes no
	 * state into the parcel. onCreateDialog gives it the application context before attaching it
	 * to the picker.
	 */
	public static class PickerFormatter implements NumberPicker.Formatter, Parcelable {
		public Context context = null;

		public PickerFormatter() {
		}

		public PickerFormatter(final Parcel in) {
		}

		public void setContext(final Context context) {
			this.context = context;
		}

		@Override
		public String format(final int value) {
			return null;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<PickerFormatter> CREATOR = new Creator<PickerFormatter>() {

			@Override
			public PickerFormatter createFromParcel(final Parcel in) {
				return new PickerFormatter(in);
			}

			@Override
			public PickerFormatter[] newArray(final int size) {
				return new PickerFormatter[size];
			}
		};

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
		}
	};

	/**
	 * How the dialog's edittext takes input: mode 0 plain text, mode 1 a password (hidden
	 * characters).
	 */
	public static class InputConfig {
		public final int mode;

		public InputConfig(final int mode) {
			this.mode = mode;
		}

		public static InputConfig of(final int mode) {
			return new InputConfig(mode);
		}
	}

	/**
	 * The mode is stored under "inputMode"; onCreateDialog switches the edit text to password
	 * input only when the mode is 1.
	 */
	public AlertDialogFragment setInputConfig(final InputConfig config) {
		return putInt("inputMode", config.mode);
	}

	public Dialog dialog = null;

	/**
	 * Colors the whole string by spanning from 0 to its length; for "Error" the span covers
	 * characters 0 to 5.
	 */
	public static CharSequence colorText(final String text, final int color) {
		final SpannableString span = new SpannableString(text);
		span.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/**
	 * Creates and attaches an empty Bundle the first time it is needed, so every put method has
	 * somewhere to write. The get methods use getArguments directly and fall back to defaults
	 * instead.
	 */
	public final Bundle getArgs() {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
			setArguments(args);
		}
		return args;
	}

	public AlertDialogFragment setTitleId(final int id) {
		return (AlertDialogFragment)putInt("titleId", id);
	}

	public AlertDialogFragment setStyleId(final int id) {
		return (AlertDialogFragment)putInt("styleId", id);
	}

	public AlertDialogFragment setCustomView(final int id) {
		return (AlertDialogFragment)putInt("customView", id);
	}

	/**
	 * Stores the range, the start value and the layout under "customView". That layout must
	 * contain a view with id number_picker for these values to be applied. The formatter is stored
	 * only when non-null, so the picker keeps its default formatting otherwise.
	 */
	public AlertDialogFragment setNumberPicker(final int viewId, final int min, final int max, final int value, final PickerFormatter formatter) {
		putInt("numberPickerMin", min);
		putInt("numberPickerMax", max);
		putInt("numberPickerValue", value);
		if (formatter != null)
			putParcelable("numberPickerFormatter", formatter);
		return (AlertDialogFragment)putInt("customView", viewId);
	}

	/**
	 * The layout is expected to hold a view with id seekbar, and optionally seekbar_text for the
	 * value label. If setSeekBar is never called, the max defaults to 100 when the dialog is
	 * built.
	 */
	public AlertDialogFragment setSeekBar(final int viewId, final int max, final int value) {
		putInt("seekBarMax", max);
		putInt("seekBarValue", value);
		return (AlertDialogFragment)putInt("customView", viewId);
	}

	/**
	 * Writes the checkbox layout under "customView", so it replaces any custom view set before,
	 * and a later setCustomView replaces it.
	 */
	public AlertDialogFragment setCheckbox(final int textId, final boolean checked) {
		putBoolean("checkboxChecked", checked);
		putInt("checkboxTextId", textId);
		return (AlertDialogFragment)setCustomView(R.layout.dialog_checkbox);
	}

	public AlertDialogFragment setNegativeTextId(final int id) {
		return (AlertDialogFragment)putInt("negativeTextId", id);
	}

	public AlertDialogFragment setPositiveTextId(final int id) {
		return (AlertDialogFragment)putInt("positiveTextId", id);
	}

	public AlertDialogFragment setMessageId(final int id) {
		return (AlertDialogFragment)putInt("messageId", id);
	}

	/**
	 * A string message takes precedence over a message id when both are set.
	 */
	public AlertDialogFragment setMessage(final String str) {
		return (AlertDialogFragment)putString("message", str);
	}

	public AlertDialogFragment setMessageColor(final int c) {
		return (AlertDialogFragment)putInt("messageColor", c);
	}

	public AlertDialogFragment setText(final String str) {
		return (AlertDialogFragment)putString("text", str);
	}

	public AlertDialogFragment setTitle(final String title) {
		return (AlertDialogFragment)putString("title", title);
	}

	/**
	 * The object must also implement TextValidator, because the edit-text watcher casts it to that
	 * type.
	 */
	public AlertDialogFragment setTextValidator(final Parcelable validator) {
		return (AlertDialogFragment)putParcelable("textValidator", validator);
	}

	public AlertDialogFragment setItems(final String[] items) {
		return (AlertDialogFragment)putStringArray("items", items);
	}

	/**
	 * Hidden menu items are skipped, so indexes count only visible items. Example: items A
	 * (hidden), B and C (checked) give items [B, C], itemIds [id B, id C] and checkedItem 1. With
	 * no checked item, checkedItem stays -1 and a plain list is shown. With several checked items,
	 * the last one wins.
	 */
	public AlertDialogFragment setItemsFromMenu(final Menu menu) {
		final List<String> items = new ArrayList<>();
		final List<Integer> itemIds = new ArrayList<>();
		int checkedIndex = -1;
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (!item.isVisible())
				continue;
			items.add(item.getTitle().toString());
			itemIds.add(item.getItemId());
			if (item.isChecked())
				checkedIndex = items.size() - 1;
		}
		// The titles array and the itemIds array have the same order and length, so an index from
		// a list click maps straight to a menu item id.
		putStringArray("items", items.toArray(new String[items.size()]));
		final int n = itemIds.size();
		final int[] itemIdsA = new int[n];
		for (int i = 0; i < n; i++)
			itemIdsA[i] = itemIds.get(i);
		putIntArray("itemIds", itemIdsA);
		return (AlertDialogFragment)putInt("checkedItem", checkedIndex);
	}

	/**
	 * Both arrays should be the same length, since the multi-choice listener writes clicks into
	 * the checked-states array by item index.
	 */
	public AlertDialogFragment setCheckedItems(final String[] items, final boolean[] checkedItems) {
		putStringArray("items", items);
		return (AlertDialogFragment)putBooleanArray("checkedStates", checkedItems);
	}

	public boolean[] getCheckedStates() {
		return getBooleanArray("checkedStates");
	}

	/**
	 * Runs the base cancel handling first and then the onCancelled hook, so subclasses react to
	 * back-press or outside-touch cancellation.
	 */
	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		onCancelled();
	}

	public void onCancelled() {
	}

	/**
	 * Default returns null, which leaves the seek bar label empty; override it to show the
	 * progress as text.
	 */
	public String formatSeekText(final int progress) {
		return null;
	}

	public void onSeekBarChanged(final int value, final boolean fromUser) {
	}

	// which: 0 = negative, 1 = positive, 2 = neutral
	public void onButtonClicked(final int which) {
		// Any value other than 0, 1 or 2 is ignored.
		switch (which) {
			case 1:
				onPositiveClicked();
				break;
			case 0:
				onNegativeClicked();
				break;
			case 2:
				onNeutralClicked();
				break;
		}
	}

	public void onDialogCreated(final Dialog dialog, final View layoutDialog) {
	}

	public void onNeutralClicked() {
	}

	public void onPositiveClicked() {
	}

	public void onNegativeClicked() {
	}

	public void onItemClicked(final int index) {
	}

	/**
	 * Returns false when the dialog is not created yet or its layout has no checkbox.
	 */
	public boolean isCheckboxChecked() {
		final Dialog d = getDialog();
		if (d == null)
			return false;
		final CheckBox cb = (CheckBox)d.findViewById(R.id.checkbox);
		return cb != null ? cb.isChecked() : false;
	}

	/**
	 * Does nothing when the flag is false or the layout has no titleDividerNoCustom view.
	 */
	public final void showTitleDivider(final boolean showTitleDivider, final AlertDialog alert) {
		if (!showTitleDivider)
			return;
		final View v = alert.findViewById(R.id.titleDividerNoCustom);
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}

	public AlertDialogFragment() {

	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Context context = getContext();
		final int styleId = getInt("styleId", 0);
		// A style id of 0 means none was set, so the builder uses the context's default dialog
		// theme.
		final AlertDialog.Builder builder = (styleId != 0) ? new AlertDialog.Builder(context, styleId) : new AlertDialog.Builder(context);

		final int iconId = getInt("iconId", 0);
		if (iconId != 0)
			builder.setIcon(iconId);

		// A title string wins over a title resource id; with neither, the dialog has no title.
		final String title = getString("title");
		if (title != null)
			builder.setTitle(title);
		else {
			final int titleId = getInt("titleId", 0);
			if (titleId != 0)
				builder.setTitle(titleId);
		}
		final String message = getString("message");
		final int messageId = getInt("messageId", 0);
		final boolean messageIsHtml = getBoolean("messageIsHtml", false);
		// Order of checks: HTML markup first, then a color if the "messageColor" key exists, then
		// plain text. A color stored as 0 still counts because containsKey is used rather than a
		// non-zero check.
		if (message != null) {
			if (messageIsHtml) {
				builder.setMessage(Html.fromHtml(message));
			} else {
				if (containsKey("messageColor"))
					builder.setMessage(colorText(message, getInt("messageColor", Color.BLACK)));
				else
					builder.setMessage(message);
			}
		} else if (messageId != 0) {
			if (messageIsHtml)
				builder.setMessage(Html.fromHtml(context.getString(messageId)));
			else if (containsKey("messageColor")) {
				final int color = getInt("messageColor", Color.BLACK);
				builder.setMessage(colorText(context.getString(messageId), color));
			} else
				builder.setMessage(messageId);
		}

		final int positiveTextId = getInt("positiveTextId", 0);
		// Buttons on the builder are added only for non-zero text ids. Their clicks go through
		// onButtonClicked with 1 for positive and 0 for negative, and the AlertDialog then closes
		// itself.
		if (positiveTextId != 0)
			builder.setPositiveButton(positiveTextId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					onButtonClicked(1);
				}
			});

		final int negativeTextId = getInt("negativeTextId", 0);
		if (negativeTextId != 0)
			builder.setNegativeButton(negativeTextId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					onButtonClicked(0);
				}
			});

		View layoutDialog = null;
		final int customViewId = getInt("customView", 0);
		if (customViewId != 0) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with a null parent because the builder attaches the view itself.
			layoutDialog = inflater.inflate(customViewId, null);
			builder.setView(layoutDialog);
		}

		final boolean[] checkedItems = getBooleanArray("checkedStates");
		final int[] itemIds = getIntArray("itemIds");
		final int checkedItem = getInt("checkedItem", -1);
		final String[] items = getItems();
		// Precedence: multi-choice when checked states exist, then single-choice when a checked
		// index is set, then a plain list.
		if (checkedItems != null && items != null) {
			builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
					// Multi-choice clicks only record the new state in the array read from
					// arguments; no hook is called.
					checkedItems[which] = isChecked;
				}
			});
		} else if (checkedItem != -1 && items != null) {
			builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Reports the menu item id when setItemsFromMenu supplied ids, otherwise the
					// row index. The dialog is dismissed explicitly after the choice.
					final int id = itemIds != null ? itemIds[which] : which;
					onItemClicked(id);
					dismiss();
				}
			});
		} else if (items != null) {
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					final int id = itemIds != null ? itemIds[which] : which;
					onItemClicked(id);
				}
			});
		}

		// Dialogs without a custom layout return here, so the code below, including
		// onDialogCreated, runs only for custom layouts.
		if (layoutDialog == null) {
			return builder.create();
		}

		final AlertDialog alert = builder.create();

		// Buttons placed inside the custom layout call the same hook as builder buttons (1
		// positive, 0 negative, 2 neutral) and then dismiss the dialog themselves.
		final View positiveButton = layoutDialog.findViewById(R.id.positive);
		if (positiveButton != null)
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					onButtonClicked(1);
					dismiss();
				}
			});
		final View negativeButton = layoutDialog.findViewById(R.id.negative);
		if (negativeButton != null)
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					onButtonClicked(0);
					dismiss();
				}
			});
		final View neutralButton = layoutDialog.findViewById(R.id.neutral);
		if (neutralButton != null)
			neutralButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					onButtonClicked(2);
					dismiss();
				}
			});

		// The title divider is shown only when a message, as a string or a resource id, was
		// configured.
		final boolean addTitleDivider = message != null || messageId != 0;

		final EditText text = (EditText)layoutDialog.findViewById(R.id.edittext);
		if (text != null && getInt("inputMode", 0) == 1) {
			text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		if (text != null) {
			// Asks for the soft keyboard to be shown as soon as the dialog appears.
			alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			final Parcelable textValidator = getParcelable("textValidator");
			if (textValidator != null || customViewId == R.layout.dialog_pincode)
				text.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(final Editable s) {
						// In the pin-code layout, typing the last digit counts as a positive click
						// and closes the dialog. Otherwise the validator enables or disables the
						// positive button on each change; for example, withMinLength(4) disables
						// it while the text is "abc".
						if (customViewId == R.layout.dialog_pincode && s.length() == ((PinCodeView)text).getNumChars()) {
							onButtonClicked(1);
							dismiss();
						} else if (textValidator != null) {
							final boolean ok = ((TextValidator)textValidator).validate(s.toString());
							alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(ok);
						}
					}

					public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
					}

					public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
					}
				});

			final String initialText = getString("text");
			alert.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					// The initial text is set only once the dialog is shown, and setText also runs
					// the watcher above, so the positive button's state matches the prefilled
					// text. The cursor is then moved to the end of that text.
					applyTitleDivider(AlertDialogFragment.this, addTitleDivider, alert);
					text.setText(initialText);
					if (initialText != null)
						text.setSelection(initialText.length());
				}
			});
		}

		final EditText userName = (EditText)layoutDialog.findViewById(R.id.username);
		final EditText password = (EditText)layoutDialog.findViewById(R.id.password);
		// Login-style layout: both fields must be present for this wiring to happen.
		if (userName != null && password != null) {
			alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			final TextWatcher textWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				}

				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				}

				@Override
				public void afterTextChanged(final Editable s) {
					// The positive button is enabled only when both user name and password are
					// non-empty.
					final boolean hasValues = !TextUtils.isEmpty(userName.getText().toString()) && !TextUtils.isEmpty(password.getText().toString());
					alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(hasValues);
				}
			};

			userName.addTextChangedListener(textWatcher);
			password.addTextChangedListener(textWatcher);
			final String initialText = getString("text");
			alert.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					applyTitleDivider(AlertDialogFragment.this, addTitleDivider, alert);
					// Prefills the user name from the "text" key; when a name is given, focus
					// moves to the password field so the user can type it straight away.
					userName.setText(initialText);
					if (initialText != null)
						password.requestFocus();
				}
			});
		}

		final CheckBox cb = (CheckBox)layoutDialog.findViewById(R.id.checkbox);
		if (cb != null) {
			final int checkboxTextId = getInt("checkboxTextId", 0);
			if (checkboxTextId != 0)
				cb.setText(checkboxTextId);
			// The checkbox is unchecked unless setCheckbox stored true.
			cb.setChecked(getBoolean("checkboxChecked", false));
		}

		final SeekBar seekbar = (SeekBar)layoutDialog.findViewById(R.id.seekbar);
		if (seekbar != null) {
			seekbar.setEnabled(seekbar.isFocusable());
			final TextView tvSeekValue = (TextView)layoutDialog.findViewById(R.id.seekbar_text);
			seekbar.setMax(getInt("seekBarMax", 100));
			// The listener is attached before setProgress, so a stored start value that differs
			// from the bar's current progress triggers onSeekBarChanged with fromUser false and
			// fills the label.
			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}

				public void onStartTrackingTouch(final SeekBar seekBar) {
				}

				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					onSeekBarChanged(progress, fromUser);
					if (tvSeekValue != null)
						tvSeekValue.setText(formatSeekText(progress));
				}
			});
			seekbar.setProgress(getInt("seekBarValue", 0));
		}

		final NumberPicker picker = (NumberPicker)layoutDialog.findViewById(R.id.number_picker);
		if (picker != null) {
			// The minimum is set before the maximum and the value, so the value is applied within
			// the new range. Without setNumberPicker all three default to 0.
			picker.setMinValue(getInt("numberPickerMin", 0));
			picker.setMaxValue(getInt("numberPickerMax", 0));
			picker.setValue(getInt("numberPickerValue", 0));
			final Parcelable parcelable = getParcelable("numberPickerFormatter");
			if (parcelable instanceof PickerFormatter) {
				final PickerFormatter formatter = (PickerFormatter)parcelable;
				// Given the application context, not the dialog's, before the picker starts
				// formatting values.
				formatter.setContext(context.getApplicationContext());
				picker.setFormatter(formatter);
			}
		}

		// A Dialog keeps a single show listener, so this one takes the place of any set earlier in
		// this method when a checkbox, seek bar or picker is present.
		if (cb != null || seekbar != null || picker != null)
			alert.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					applyTitleDivider(AlertDialogFragment.this, addTitleDivider, alert);
				}
			});

		// Called last, after every known view has been configured, so subclasses can adjust or add
		// to that setup.
		onDialogCreated(alert, layoutDialog);

		return alert;
	}

	/**
	 * Returns null when the dialog does not exist or has no view with that id; the id must refer
	 * to an EditText.
	 */
	public String getEditTextValue(final int viewId) {
		final Dialog d = getDialog();
		if (d == null)
			return null;
		final EditText view = (EditText)d.findViewById(viewId);
		return view != null ? view.getText().toString() : null;
	}

	/**
	 * Boxed so that null can mean no dialog or no picker with that id.
	 */
	public Integer getNumberPickerValue(final int viewId) {
		final Dialog d = getDialog();
		if (d == null)
			return null;
		final NumberPicker view = (NumberPicker)d.findViewById(viewId);
		return view != null ? Integer.valueOf(view.getValue()) : null;
	}

	public Integer getNumberPickerValue() {
		return getNumberPickerValue(R.id.number_picker);
	}

	public String getText() {
		return getEditTextValue(R.id.edittext);
	}

	/**
	 * Each put method writes through getArgs and returns this, so calls can be chained before the
	 * fragment is shown.
	 */
	public AlertDialogFragment putBoolean(final String key, final boolean value) {
		getArgs().putBoolean(key, value);
		return this;
	}

	/**
	 * Each get method returns the default, or null, when the fragment has no arguments yet,
	 * without creating a Bundle.
	 */
	public boolean getBoolean(final String key, final boolean defaultValue) {
		final Bundle b = getArguments();
		return b == null ? defaultValue : b.getBoolean(key, defaultValue);
	}

	public AlertDialogFragment putBooleanArray(final String key, final boolean[] value) {
		getArgs().putBooleanArray(key, value);
		return this;
	}

	public boolean[] getBooleanArray(final String key) {
		final Bundle b = getArguments();
		return b == null ? null : b.getBooleanArray(key);
	}

	public AlertDialogFragment putString(final String key, final String value) {
		getArgs().putString(key, value);
		return this;
	}

	public String getString(final String key) {
		final Bundle b = getArguments();
		return b == null ? null : b.getString(key);
	}

	public AlertDialogFragment putSerializable(final String key, final Serializable v) {
		getArgs().putSerializable(key, v);
		return this;
	}

	public Serializable getSerializable(final String key) {
		final Bundle b = getArguments();
		return b == null ? null : b.getSerializable(key);
	}

	public AlertDialogFragment putStringArray(final String key, final String[] value) {
		getArgs().putStringArray(key, value);
		return this;
	}

	public String[] getStringArray(final String key) {
		final Bundle b = getArguments();
		return b == null ? null : b.getStringArray(key);
	}

	public AlertDialogFragment putInt(final String key, final int value) {
		getArgs().putInt(key, value);
		return this;
	}

	public int getInt(final String key, final int defaultValue) {
		final Bundle b = getArguments();
		return b == null ? defaultValue : b.getInt(key, defaultValue);
	}

	public AlertDialogFragment putIntArray(final String key, final int[] value) {
		getArgs().putIntArray(key, value);
		return this;
	}

	public int[] getIntArray(final String key) {
		final Bundle b = getArguments();
		return b == null ? null : b.getIntArray(key);
	}

	public AlertDialogFragment putLong(final String key, final long value) {
		getArgs().putLong(key, value);
		return this;
	}

	public long getLong(final String key, final long defaultValue) {
		final Bundle b = getArguments();
		return b == null ? defaultValue : b.getLong(key, defaultValue);
	}

	public AlertDialogFragment putParcelable(final String key, final Parcelable parcelable) {
		getArgs().putParcelable(key, parcelable);
		return this;
	}

	public Parcelable getParcelable(final String key) {
		final Bundle b = getArguments();
		return b == null ? null : b.getParcelable(key);
	}

	/**
	 * Stores a resource id and marks it as HTML; a string set with setMessage still takes
	 * precedence over it.
	 */
	public AlertDialogFragment setMessageHtml(final int messageId) {
		putInt("messageId", messageId);
		return putBoolean("messageIsHtml", true);
	}

	/**
	 * An IllegalStateException from showing, as the FragmentManager throws when it commits after
	 * state is saved, is logged and swallowed, and the dialog is then not shown.
	 */
	@Override
	public void show(final FragmentManager fm, final String tag) {
		try {
			super.show(fm, tag);
		} catch (final IllegalStateException e) {
			Log.e("DTAlertDialogFragment", "show error " + tag, e);
		}

	}

	public String[] getItems() {
		return getStringArray("items");
	}

	/**
	 * Returns false when the fragment has no arguments yet.
	 */
	public boolean containsKey(final String key) {
		final Bundle b = getArguments();
		return b != null && b.containsKey(key);
	}
}
