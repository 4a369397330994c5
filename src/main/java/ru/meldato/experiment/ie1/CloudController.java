package ru.meldato.experiment.ie1;

/**
 * One process-wide controller bound to the game activity.
 */
public class CloudController
{
    static CloudController __this = null;
    IEGameActivity mParent = null;

    /**
     * Created once; each call rebinds it to the given activity.
     */
    public static void createInstanceWithContext(IEGameActivity context)
    {
        if (__this == null)
            __this = new CloudController();
        __this.mParent = context;
    }
}
