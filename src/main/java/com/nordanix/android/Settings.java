/*
 * Holds build-wide feature switches as public static booleans with compiled-in defaults, which
 * determineSettingsFromPropertiesFile overwrites from GameLet.instance.m_nativeProperties. Each
 * flag is looked up by key in turn: a present value sets the flag to whether it equals "true",
 * while a missing key leaves the default. The pass ends by deriving NO_SD_BACKUP from
 * ONLINE_PLAY_DISABLED, so that rule sees the value just loaded. Other classes read the fields
 * directly; ResDownloadViewGroup checks ADS_ENABLED before showing or hiding its ad.
 */
package com.nordanix.android;

public class Settings
{
    // Start of Flags to modify
    public static boolean TAPJOY_ENABLED         = false;
    /**
     * These defaults apply until determineSettingsFromPropertiesFile runs, and they stay for any
     * key the properties lack.
     */
    public static boolean MARKET_ENABLED         = false;
    /**
     * Read by ResDownloadViewGroup.showAd and hideAd; while false, both return without touching
     * the ad state or layout.
     */
    public static boolean ADS_ENABLED            = false;
    public static boolean DEMO_ENABLED           = false;
    public static boolean VERIZON_BUILD          = false;
    /**
     * Unlike most flags this defaults to true, so a build without the online-play key has online
     * play off and, through the last step of determineSettingsFromPropertiesFile, NO_SD_BACKUP
     * cleared.
     */
    public static boolean ONLINE_PLAY_DISABLED   = true;
    public static boolean ATT_BUILD              = false;
    public static boolean SPRINT_BUILD           = false;
    public static boolean TMOBILE_BUILD          = false;
    public static boolean TELUS_BUILD            = false;
    public static boolean BOKU_ENABLED           = false;
    public static boolean BANGO_ENABLED          = false;
    public static boolean VERIZON_IAP_ENABLED    = false;
    public static boolean VODAFONE_IAP_ENABLED   = false;
    public static boolean TEST_IAP_ENABLED       = false;
    public static boolean TEST_TAPJOY_ENABLED    = false;
    public static boolean PAYPAL_ENABLED         = false;
    public static boolean OPENFEINT              = false;
    public static boolean PUSH_ENABLED           = false;
    public static boolean ADSENSE               = false;
    public static boolean ADMARVEL               = false;
    /**
     * determineSettingsFromPropertiesFile can only clear this, never set it; it keeps true when
     * ONLINE_PLAY_DISABLED ends up false.
     */
    public static boolean NO_SD_BACKUP           = true;
    
    /**
     * Needs GameLet.instance and its m_nativeProperties to exist, since every lookup dereferences
     * both; running it again reapplies whatever keys are present.
     */
    public static void determineSettingsFromPropertiesFile()
    {
        
        // A null result means the key is absent, and the flag is left as it is rather than forced
        // to false.
        String value = GameLet.instance.m_nativeProperties.get("Glu-Tapjoy-Enabled");
        if(value!= null)
        {
            // The match is exact and case-sensitive: only "true" sets the flag, while "TRUE", "1",
            // "yes" or an empty string all set it to false.
            if(value.equals("true"))
            {
                TAPJOY_ENABLED = true;
            }
            else
            {
                TAPJOY_ENABLED = false;
            }
        }
          
        value = GameLet.instance.m_nativeProperties.get("Glu-Market-Enabled");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                MARKET_ENABLED = true;
            }
            else
            {
                MARKET_ENABLED = false;
            }
        }
        
        // This key feeds ADS_ENABLED, which the ad view group checks on every show and hide.
        value = GameLet.instance.m_nativeProperties.get("Glu-Ads-Enabled");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                ADS_ENABLED = true;
            }
            else
            {
                ADS_ENABLED = false;
            }
        }
        
        value = GameLet.instance.m_nativeProperties.get("Glu-Demo-Enabled");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                DEMO_ENABLED = true;
            }
            else
            {
                DEMO_ENABLED = false;
            }
        }
        
        value = GameLet.instance.m_nativeProperties.get("Glu-Verizon-Build");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                VERIZON_BUILD = true;
            }
            else
            {
                VERIZON_BUILD = false;
            }
        }
        
        // Loaded before the final NO_SD_BACKUP rule, which depends on it; moving this lookup after
        // that rule would make the rule see the earlier value.
        value = GameLet.instance.m_nativeProperties.get("Glu-Online-Play-Disabled");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                ONLINE_PLAY_DISABLED = true;
            }
            else
            {
                ONLINE_PLAY_DISABLED = false;
            }
        }
		
		// The same present-or-absent pattern repeats for each remaining key, and their order among
		// themselves does not matter, since none of these lookups reads another flag.
		value = GameLet.instance.m_nativeProperties.get("Glu-Att-Build");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                ATT_BUILD = true;
            }
            else
            {
                ATT_BUILD = false;
            }
        }
        
        value = GameLet.instance.m_nativeProperties.get("Glu-Sprint-Build");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                SPRINT_BUILD = true;
            }
            else
            {
                SPRINT_BUILD = false;
            }
        }
        
        value = GameLet.instance.m_nativeProperties.get("Glu-Tmobile-Build");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                TMOBILE_BUILD = true;
            }
            else
            {
                TMOBILE_BUILD = false;
            }
        }
        
        value = GameLet.instance.m_nativeProperties.get("Glu-Telus-Build");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                TELUS_BUILD = true;
            }
            else
            {
                TELUS_BUILD = false;
            }
        }
        
        value = GameLet.instance.m_nativeProperties.get("Glu-Boku-Enabled");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                BOKU_ENABLED = true;
            }
            else
            {
                BOKU_ENABLED = false;
            }
        }
        
        value = GameLet.instance.m_nativeProperties.get("Glu-Bango-Enabled");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                BANGO_ENABLED = true;
            }
            else
            {
                BANGO_ENABLED = false;
            }
        }           
        
        value = GameLet.instance.m_nativeProperties.get("Glu-Verizon-Iap-Enabled");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                VERIZON_IAP_ENABLED = true;
            }
            else
            {
                VERIZON_IAP_ENABLED = false;
            }
        }
        
        value = GameLet.instance.m_nativeProperties.get("Glu-Vodafone-Iap-Enabled");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                VODAFONE_IAP_ENABLED = true;
            }
            else
            {
                VODAFONE_IAP_ENABLED = false;
            }
        } 
  
    	value = GameLet.instance.m_nativeProperties.get("Glu-Paypal-Enabled");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                PAYPAL_ENABLED = true;
            }
            else
            {
                PAYPAL_ENABLED = false;
            }
        } 
        
        value = GameLet.instance.m_nativeProperties.get("Glu-Openfeint");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                OPENFEINT = true;
            }
            else
            {
                OPENFEINT = false;
            }
        } 
        
        value = GameLet.instance.m_nativeProperties.get("Glu-Push-Enabled");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                PUSH_ENABLED = true;
            }
            else
            {
                PUSH_ENABLED = false;
            }
        }  
        
        value = GameLet.instance.m_nativeProperties.get("Glu-Adsense");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                ADSENSE = true;
            }
            else
            {
                ADSENSE = false;
            }
        }         
        
        value = GameLet.instance.m_nativeProperties.get("Glu-Admarvel");
        if(value!= null)
        {
            if(value.equals("true"))
            {
                ADMARVEL = true;
            }
            else
            {
                ADMARVEL = false;
            }
        }

        // For example, an online-play value of "true", or no key at all, gives
        // ONLINE_PLAY_DISABLED true and NO_SD_BACKUP false, while "false" leaves NO_SD_BACKUP at
        // its current value, true by default.
        if(ONLINE_PLAY_DISABLED)
        {
            NO_SD_BACKUP = false;
        }
    }
}
