/*
 * Suspend step that passes its input object through RuntimeChecks.throwOnFailure and then returns
 * that same object.
 */
package unnamed;

public final class SuspendResumeStep extends SuspendStepBase {
    @Override
    public final Object invokeSuspend(Object obj) {
        RuntimeChecks.throwOnFailure(obj);
        return obj;
    }

    public SuspendResumeStep(CompletionCallback create, ExecutionContext context) {
        super(create, context);
    }
}
