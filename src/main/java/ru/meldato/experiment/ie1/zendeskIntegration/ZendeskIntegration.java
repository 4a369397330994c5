package ru.meldato.experiment.ie1.zendeskIntegration;

import ru.meldato.experiment.ie1.IEGameActivity;

/**
 * One process-wide support-ticket integration bound to the game activity.
 */
public class ZendeskIntegration
{
    static ZendeskIntegration __this = null;
    IEGameActivity mParent = null;

    /**
     * Created on the first call; every call points it at the given activity.
     */
    public static void createInstanceWithContext(IEGameActivity context)
    {
        if (__this == null)
            __this = new ZendeskIntegration();
        __this.mParent = context;
    }
}
