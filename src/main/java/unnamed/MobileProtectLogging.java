package unnamed;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.SoftException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

import strings.StringDecoder;

/**
 * Singleton logging aspect in its woven form. The hooks call its around advice for their Log.d
 * calls; the advice appends a suffix to the tag and runs the Log.d through the closure.
 */
@Aspect
public class MobileProtectLogging {
    public static MobileProtectLogging ajc$perSingletonInstance;
    private static Throwable ajc$initFailureCause;

    static {
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new MobileProtectLogging();
    }

    /**
     * Returns the single instance. If static initialization failed, it throws
     * NoAspectBoundException with the recorded cause.
     */
    public static MobileProtectLogging aspectOf() {
        MobileProtectLogging aspectInstance = ajc$perSingletonInstance;
        if (aspectInstance == null) {
            throw new NoAspectBoundException(StringDecoder.decode(7934), ajc$initFailureCause);
        }
        return aspectInstance;
    }

    /** Runs the Log.d held by the closure with the suffixed tag and returns its int. */
    public int ajc$around$MobileProtectLogging$5$8a6434b9(String tag, String msg, AroundClosure closure) {
        try {
            return Conversions.intValue(closure.run(new Object[]{tag + StringDecoder.decode(7935), msg}));
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new SoftException(e);
        }
    }
}
