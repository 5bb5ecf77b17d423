package unnamed;

public abstract class ResultStates {
	// Result.b wraps a value or failure into a result, Result.d returns its failure or null
	public static final Object unwrapResult(Object state, Continuation continuation) {
		// A FailureResult becomes a failure carrying its cause. Any other state is wrapped as a
		// success value.
		return Result.b((state instanceof FailureResult) ? ExceptionUtils.createFailure(((FailureResult) state).cause) : state);
	}

	public static final Object wrapResult(Object result, CancellableContinuation caller) {
		Throwable throwable = Result.d(result);
		// Success values pass through unchanged; only failures are boxed as FailureResult.
		return throwable != null ? new FailureResult(throwable, false, 2, null) : result;
	}

	public static final Object recoverResult(Object result, Function1 onCancellation) {
		Throwable throwable = Result.d(result);
		// A success is paired with onCancellation in a ValueResult only when a handler is given;
		// otherwise the raw value is returned.
		return throwable == null ? (onCancellation != null ? new ValueResult(result, onCancellation) : result) : new FailureResult(throwable, false, 2, null);
	}

	// bit 0 of mask set means onCancellation was left out and defaults to null
	public static Object recoverResultDefault(Object result, Function1 onCancellation, int mask, Object marker) {
		Function1 handler = onCancellation;
		if ((mask & 1) != 0) {
			handler = null;
		}
		return ResultStates.recoverResult(result, handler);
	}
}
