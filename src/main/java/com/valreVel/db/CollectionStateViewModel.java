/*
 * Keeps a collection screen's query state in a shared flow that replays only its latest value, and
 * builds a first-letter index from that state. updateState lets a lambda edit a working QueryArgs,
 * then normalizes the search text, applies the downloaded-only setting and emits only if the
 * result differs from the latest value. refresh re-emits the latest value so collectors run again.
 * buildIndexMap reads the same value to find the sort column before asking a provider for rows.
 */
package com.valreVel.db;

import android.app.Application;
import android.content.Context;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.SettingsUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.lifecycle.AndroidViewModel;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;
import unnamed.FilterTerm;
import unnamed.QueryArgs;

public abstract class CollectionStateViewModel extends AndroidViewModel {

	public static final Companion Companion = new Companion(null);

	public static final String COLLATE_SUFFIX = " COLLATE UNICODE";

	/**
	 * With a replay of one, no extra buffer and DROP_OLDEST, tryEmit never fails. The replay cache
	 * holds only the newest state, which every reader here treats as current.
	 */
	public final MutableSharedFlow<QueryArgs> stateFlow =
			SharedFlowKt.MutableSharedFlow(1, 0,
					BufferOverflow.DROP_OLDEST);

	public CollectionStateViewModel(Application app) { super(app); }

	/**
	 * Throws NoSuchElementException before the first emission, because last is called on an empty
	 * replay cache.
	 */
	public final QueryArgs getState() { return (QueryArgs) CollectionsKt.last(stateFlow.getReplayCache()); }
	public final void updateState(Function1<? super QueryArgs, Unit> queryUnit) {
		Intrinsics.checkNotNullParameter(queryUnit, "queryUnit");
		Context context = ((App) getApplication()).getApplicationContext();
		QueryArgs current = (QueryArgs) CollectionsKt.lastOrNull(stateFlow.getReplayCache());
		// The lambda edits a QueryArgs built from the latest state, or a new default one if
		// nothing has been emitted yet. current is kept for the change check at the end.
		QueryArgs state = current != null ? QueryArgs.copy(current, null,null, null, null, null,
				null,null, null,
				null, null, null, 2047, null)
				: new QueryArgs(
				null, null, null, null, null,
				null, null, null, null, null,
				null, 2047, null);
		queryUnit.invoke(state);
		// This runs after the lambda, so the stored setting overrides any value the lambda set.
		state.setDownloadedOnly(SettingsUtils.isDownloadedOnly(context));
		if (state.getQuery() != null) {
			Locale locale = Locale.getDefault();
			Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
			String query1 = state.getQuery();
			Intrinsics.checkNotNull(query1);
			String query2 = query1.toLowerCase(locale);
			Intrinsics.checkNotNullExpressionValue(query2, "toLowerCase(...)");
			// The query is lowercased in the default locale and trimmed, so "  Rock " becomes
			// "rock". A query of only spaces ends up empty and is stored as null.
			state.setQuery(StringsKt.trim((CharSequence) query2).toString());
			if (state.getQuery().length() == 0) {
				state.setQuery(null);
			}
		}
		// An equal state is not emitted; refresh forces a re-emission.
		if (!Intrinsics.areEqual(state, current)) {
			stateFlow.tryEmit(state);
		}
	}
	public List loadItems() { throw sneakyThrow(new Exception("not implemented")); }
	public List loadSections() { throw sneakyThrow(new Exception("not implemented")); }


	public final SharedFlow<QueryArgs> getStateFlow() { return stateFlow; }

	public HashMap getIndexMap() { return null; }

	public final HashMap buildIndexMap(Function1<? super String, ? extends List<?>> provider) {
		Intrinsics.checkNotNullParameter(provider, "provider");
		QueryArgs state = (QueryArgs) CollectionsKt.lastOrNull(stateFlow.getReplayCache());
		if (state == null) { return null; }
		String sortBy;
		if (state.getOrderBy() != null) {
			sortBy = (String) CollectionsKt.first(StringsKt.split(
					state.getOrderBy(), new String[]{","}, false, 0));
			// For the order "SortName COLLATE UNICODE, _id", the first term is "SortName COLLATE
			// UNICODE", and its first word, "SortName", goes to the provider. With no order, or a
			// first term without the suffix, the result is null.
			if (StringsKt.indexOf(sortBy, COLLATE_SUFFIX, 0, false) != -1) {
				sortBy = (String) CollectionsKt.first(StringsKt.split(
						sortBy, new String[]{" "}, false, 0));
			} else { return null; }
		} else { return null; }
		List<?> items = provider.invoke(sortBy);
		Map<Object, String> indexMap = new LinkedHashMap<>();
		// Each non-null value contributes its uppercased first character under the row key, but
		// only if it differs from the last letter added. The values apple, avocado, banana give A
		// for the first row and B for the third; a letter that returns after a different one is
		// added again.
		for (FilterTerm term : (Iterable<FilterTerm>) CollectionsKt.filterNotNull((Iterable) items)) {
			String value = (String) term.getValue();
			if (value != null) {
				Locale locale = Locale.getDefault();
				Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
				String index = value.toUpperCase(locale);
				Intrinsics.checkNotNullExpressionValue(index, "toUpperCase(...)");
				if (index != null) {
					if (index.length() > 1) {
						index = index.substring(0, 1);
						Intrinsics.checkNotNullExpressionValue(index, "substring(...)");
					}
					if (indexMap.size() != 0) {
						Collection values = indexMap.values();
						Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
						if (Intrinsics.areEqual(CollectionsKt.last(values), index)) continue;
					}
					indexMap.put(term.getKey(), index);
				}
			}
		}
		return (HashMap) indexMap;
	}

	public static final String getCollateSuffix() {
		return COLLATE_SUFFIX;
	}

	public final void refresh() {
		QueryArgs state = (QueryArgs) CollectionsKt.lastOrNull(stateFlow.getReplayCache());
		// A shared flow does not skip equal values, so re-emitting the same state makes collectors
		// run again.
		if (state != null) stateFlow.tryEmit(state);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable propagates with no
		// checked declaration. The RuntimeException return type lets callers write throw
		// sneakyThrow(...).
		throw (T) thrown;
	}

	public static final class Companion {
		public Companion() { }
		public Companion(DefaultConstructorMarker marker) {
			this();
		}
		public final String getCollateSuffix() {
			return CollectionStateViewModel.getCollateSuffix();
		}
	}
}
