/*
 * Build settings: server name, host, config file name, asset policy and a flag. As static final
 * constants of literal values, they are inlined wherever they are used.
 */
package ru.meldato.experiment.ie2;

public class PlatformDependentConst_A
{
    public static final boolean sAskFbId = false;

    public static final String sAssetsPolicy = "validate";

    public static final String  sGameServerName = "Release";

    public static final String  sGameServerUrl  = "w1-fb.gamehost.example";

    public static final String  sSoConfigPath  = "release.json";

}
