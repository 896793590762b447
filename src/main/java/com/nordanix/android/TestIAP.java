/*
 * Simulates an in-app purchase backend for testing. It answers product queries with generated
 * names, descriptions, prices and validity, and plays out purchases on background threads.
 * buyProduct and querySingleProduct start a worker thread that, under PURCHASE_COMPLETION_LOCK,
 * sets m_purchasingState after a random simulated network delay. tick must be called regularly
 * with elapsed milliseconds: it advances that delay, counts down the purchase timeout, and turns a
 * set state into one callback to native code through GluJNI. Each buyProduct call steps to the
 * next outcome in RESULTS.
 */
package com.nordanix.android;

import java.util.Hashtable;

public class TestIAP implements IAP.IAPObject
{
    private final String TAG;
    private final String IAP_TEST_DECORATION;
    
    private final static String TEST_ASYNCHRONOUS_IAP_ITEM =                     null;
    private final static String TEST_ASYNCHRONOUS_IAP_ITEM_SECOND =              null;
    
    private static final int SUCCESS = 1;
    private static final int FAILURE_NETWORK_REFUSED_PURCHASE = 2;
    private static final int FAILURE_NETWORK_TIMEOUT = 3;
    private static final int FAILURE_NO_CONNECTION = 4;
    private static final int FAILURE_CLIENT_CONDITION_NOT_SATISFIED = 5;
    private static final int USER_CANCELLED = 6;
    
    /**
     * Outcomes buyProduct cycles through, indexed by m_currentTest: the first call uses index 0
     * (timeout), the second 1 (no connection), the third 2 (client condition), and the fourth
     * wraps back to 0.
     */
    private final static int[] RESULTS = {FAILURE_NETWORK_TIMEOUT, FAILURE_NO_CONNECTION, FAILURE_CLIENT_CONDITION_NOT_SATISFIED};
    
    /**
     * Static, so shared by all instances: these hold the milliseconds fed to tick and how many
     * 10-second asynchronous slots have fired.
     */
    private static int m_asynchTimer = 0;
    private static int m_asynchCount = 0;
    
    /**
     * Starts at -1 so the first increment in setupFakeCommunication lands on index 0.
     */
    private int m_currentTest = -1;// this will get incremented and modded
    
    /**
     * Caches so each product keeps the same generated value on every later query.
     */
    private Hashtable<String, String>              m_fakePrices =        new Hashtable<String, String  >();
    private Hashtable<String, String>              m_fakeNames =         new Hashtable<String, String  >();
    private Hashtable<String, String>              m_fakeDescriptions =  new Hashtable<String, String  >();
    private Hashtable<String, Boolean>             m_fakeValidities =    new Hashtable<String, Boolean >();
    
    /**
     * 0 means idle; worker threads set 1 (give item), 2 (failed) or 3 (cancelled), and tick
     * dispatches the state and resets it to 0.
     */
    private int                                    m_purchasingState =   0;
    private boolean                                m_invalidProductDoneAlready = false;
    
    /**
     * Simulated network delay in ms, re-rolled between 3000 and 7000 by setupFakeCommunication and
     * compared against m_networkCommunicationTimer, which tick advances.
     */
    private int                                    NETWORK_COMMUNICATION_TIMER = 5000;
    /**
     * Purchase countdown in ms; tick only counts it down while it differs from 16435934, and each
     * completion method sets it back to that value.
     */
    private int                                    m_purchaseTimeoutTimer =      16435934;
    private int                                    m_networkCommunicationTimer = 0;
    
    private Thread                                 m_pretendToBuyAProductThread =      null;
    private Thread                                 m_imaginaryQueryProductThread =     null;
    
    /**
     * Guards the purchasing state and the timers shared between worker threads and tick.
     */
    private final Object                           PURCHASE_COMPLETION_LOCK =          new Object();
    
    /**
     * Set only by querySingleProduct; the completion methods map it through
     * IAP.m_realToNativeProductIdHash and then clear it.
     */
    private String                                 m_savedProductId = null;
    
    private String getFakePrice(String productId)
    {
    	while(true)
    	{
	    	// The first pass misses and stores a random price such as "42.99"; the second pass
	    	// returns it.
	    	String ret = m_fakePrices.get(productId);
	    	if(ret != null)
	    	{
	    		return ret;
	    	}
	    	m_fakePrices.put(productId, "" + GluUtil.getRandomInt(0, 99) + ".99");
    	}
    }
    
    private String getFakeName(String productId)
    {
    	while(true)
    	{
    		String ret = m_fakeNames.get(productId);
    		if(ret != null)
    		{
    			return ret;
    		}
    		// The name is "Shiny " followed by the product id with its package prefix stripped.
    		m_fakeNames.put(productId, "Shiny " + GluUtil.stripPackagePrefix(productId));
    	}
    }
    
    private String getFakeDescription(String productId)
    {
    	while(true)
    	{
    		String ret = m_fakeDescriptions.get(productId);
    		if(ret != null)
    		{
    			return ret;
    		}
    		m_fakeDescriptions.put(productId, "It's a shiny " + GluUtil.stripPackagePrefix(productId) + ". It's really nice...and shiny...BUY IT!!");
    	}
    }
    
    private boolean getFakeValidity(String productId)
    {
    	while(true)
    	{
    		Boolean ret = m_fakeValidities.get(productId);
    		if(ret != null)
    		{
    			// Reading any cached false sets the flag, after which every newly generated
    			// validity is false; products already cached as true stay true.
    			if(ret == false)
    			{
    				m_invalidProductDoneAlready = true;
    			}
    			return ret;
    		}
    		m_fakeValidities.put(productId, new Boolean(GluUtil.getRandomBoolean() && !m_invalidProductDoneAlready));
    	}
    }
    
    private void setupFakeCommunication()
    {
    	setupFakeCommunication(true);
    }
    
    private void setupFakeCommunication(boolean incCurrentTest)
    {
    	if(incCurrentTest)
    	{
    		++m_currentTest;
    	}
    	// The modulo keeps the index inside RESULTS after an increment, e.g. 3 becomes 0.
    	m_currentTest %= RESULTS.length;
    	NETWORK_COMMUNICATION_TIMER = GluUtil.getRandomInt(3000, 7000);
    	m_networkCommunicationTimer = 0;
    }
    
    public TestIAP()
    {
    	TAG = "IAPTest";
    	IAP_TEST_DECORATION = "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~IAP Test Bed~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~";

        throw new RuntimeException("!!! remove my instantiation !!!");
    }
    
    @Override
    public boolean isIAPSupported()
    {
    	return true;
    }

    @Override
    public void buyProduct(final String productId)
    {
    	getRealProductId(productId);
    	// 60-second ceiling that tick counts down; reaching zero reports a timeout.
    	m_purchaseTimeoutTimer = 60000;
    	setupFakeCommunication();
    	
    	synchronized(PURCHASE_COMPLETION_LOCK)
    	{
    		m_networkCommunicationTimer = 0;
    		
    		// A client-condition outcome fails at once without starting a thread; tick reports it
    		// on its next call.
    		if(RESULTS[m_currentTest] == FAILURE_CLIENT_CONDITION_NOT_SATISFIED)
    		{
    			log("Simulated purchase: Immediate failure (client dislikes something)");
    			m_purchasingState = 2;
    			return;
    		}
    	}
    	
    	// The worker polls every 250 ms under the lock until its outcome is decided.
    	m_pretendToBuyAProductThread = new Thread()
    	{
    		@Override
    		public void run()
    		{
    			String savedProductId = productId;
    			
    			if(RESULTS[m_currentTest] == SUCCESS)
    			{
    				log("Simulated purchase(" + savedProductId + "): Testing success.");
    			}
    			else if(RESULTS[m_currentTest] == FAILURE_NETWORK_REFUSED_PURCHASE)
    			{
    				log("Simulated purchase(" + savedProductId + "): Testing network refused purchase.");
    			}
    			else if(RESULTS[m_currentTest] == FAILURE_NETWORK_TIMEOUT)
    			{
    				log("Simulated purchase(" + savedProductId + "): Testing network timeout (we'll make it quick)");
    				// A short timeout, so tick fires it after 2000 ms of deltas, e.g. 125 ticks of
    				// 16 ms.
    				m_purchaseTimeoutTimer = 2000;
    			}
    			else if(RESULTS[m_currentTest] == FAILURE_NO_CONNECTION)
    			{
    				log("Simulated purchase(" + savedProductId + "): Testing failure due to no wifi/carrier data connection.");
    			}
    			else if(RESULTS[m_currentTest] == USER_CANCELLED)
    			{
    				log("Simulated purchase(" + savedProductId + "): Testing user cancelled IAP.");
    			}
    			
    			boolean stopLooping = false;
    			while(stopLooping == false)
        		{
        			synchronized(PURCHASE_COMPLETION_LOCK)
        			{
        				switch(RESULTS[m_currentTest])
        				{
        					case SUCCESS:
        						if(m_networkCommunicationTimer > NETWORK_COMMUNICATION_TIMER)
        						{
        							m_purchasingState = 1;
        							stopLooping = true;
        						}
        						break;
        					case FAILURE_NETWORK_REFUSED_PURCHASE:
        						if(m_networkCommunicationTimer > NETWORK_COMMUNICATION_TIMER)
        						{
        							m_purchasingState = 2;
        							stopLooping = true;
        						}
        						break;
        					case FAILURE_NETWORK_TIMEOUT:
        						// Waits for tick to null this field on timeout, then returns
        						// without setting a state, since tick has already reported through
        						// currentItemTimeout.
        						if(m_pretendToBuyAProductThread == null)
        						{
        							return;
        						}
        						break;
        					case FAILURE_NO_CONNECTION:
        						// A no-connection outcome fails on the first poll without waiting
        						// out the network delay.
        						m_purchasingState = 2;
        						stopLooping = true;
        						break;
        					case USER_CANCELLED:
        						m_purchasingState = 3;
        						stopLooping = true;
        						break;
        				}
        			}
        			GluUtil.sleep(250);
        		}
    			
    			m_pretendToBuyAProductThread = null;
    		}
    	};
    	m_pretendToBuyAProductThread.start();
    }

    @Override
    public String getRealProductId(String productId)
    {
    	return productId;
    }

    @Override
    public void restoreUnclaimedItems() {}

    @Override
    public void init()
    {
    	log("init (test IAP)");
    	GluJNI.iapCallbackEvent(7, 0, null);
    }

    @Override
    public void tick(int deltaMS)
    {
    	synchronized(PURCHASE_COMPLETION_LOCK)
    	{
			// Advances the timer that the worker threads compare against
			// NETWORK_COMMUNICATION_TIMER.
			m_networkCommunicationTimer += deltaMS;
			
			if(m_purchasingState == 1)
			{
				giveUserCurrentItem();
			}
			else if(m_purchasingState == 2)
			{
				currentItemFailed();
			}
			else if(m_purchasingState == 3)
			{
				cancelCurrentItem();
			}
    		else if(m_purchaseTimeoutTimer != 16435934)
    		{
    			// The countdown runs only while no state is pending and a timeout is armed.
    			m_purchaseTimeoutTimer -= deltaMS;
    			
    			if(m_purchaseTimeoutTimer <= 0)
    			{
    				// Clearing the purchase thread field is what lets a timeout-mode worker leave
    				// its loop.
    				if(m_pretendToBuyAProductThread != null)
    				{
    					m_pretendToBuyAProductThread = null;
    				}
    				else if(m_imaginaryQueryProductThread != null)
    				{
    					m_imaginaryQueryProductThread = null;
    				}
    				m_purchaseTimeoutTimer = 16435934;
    				currentItemTimeout();
    			}
    		}
    	}
    	
    	// Asynchronous test code, trigger a given item every 10 seconds (if it is supported natively)
    	if(m_asynchTimer / 10000 == m_asynchCount)
    	{
    		// The check passes when elapsed time first enters a new 10-second slot: at 0 ms for
    		// slot 0, then once time reaches 10000, 20000 and so on.
    		m_asynchCount++;
    		
    		if(TEST_ASYNCHRONOUS_IAP_ITEM != null)
    		{
	    		if(asynchronousGiveUserItem(TEST_ASYNCHRONOUS_IAP_ITEM))
	    		{
	    			log("Asynchronous give item successful: " + TEST_ASYNCHRONOUS_IAP_ITEM);
	    			
	    			if(TEST_ASYNCHRONOUS_IAP_ITEM_SECOND != null)
	    			{
	    				if(asynchronousGiveUserItem(TEST_ASYNCHRONOUS_IAP_ITEM_SECOND))
	    				{
	    					log("Asynchronous give item (second in a row) successful: " + TEST_ASYNCHRONOUS_IAP_ITEM_SECOND);
	    				}
	    			}
	    			// Sent only after the first item was given, whether or not a second one was.
	    			GluJNI.iapCallbackEvent(9, 0, null);
	    		}
	    		else
	    		{
	    			log("Asynchronous give item failed: " + TEST_ASYNCHRONOUS_IAP_ITEM);
	    		}
    		}
    	}
    	
    	m_asynchTimer += deltaMS;
    }
    
    @Override
    public String getAttribute(int event, String productId)
    {
    	String realProductId = getRealProductId(productId);
    	String ret = null;
        // Events 101 to 104 select the id, name, description and price; any other event leaves ret
        // null.
        if (event == 101)
        {
            ret = realProductId;
        }
        else if (event == 102)
        {
            ret = getFakeName(productId);
        }
        else if (event == 103)
        {
            ret = getFakeDescription(productId);
        }
        else if (event == 104)
        {
            ret = getFakePrice(productId);
        }
        return (ret == null) ? "^" : ret;   // JNI cannot pass back null strings, so return "^" instead
    }

    @Override
    public void onIAPDestroy() {}
    
    @Override
    public void onAppStart() {}
    
    @Override
    public void onAppStop() {}

    @Override
    public String getCurrencySymbol()
    {
    	// The symbol is always taken for the en/US locale.
    	return IAP.getCurrencySymbol("en", "US");
    }
    
    @Override
    public int getProductType(String productId) 
    {
    	getRealProductId(productId);
    	
		// Every product is reported as type 1.
		return 1;
	}
    
    @Override
    public boolean isProductValid(String productId) 
    {
    	getRealProductId(productId);
    	
    	return getFakeValidity(productId);
	}
    
    @Override
    public void setButtonCenterXY(int xy) {}
    
    @Override
    public void setButtonVisible(int visible) {}
    
    @Override
	public boolean isIAPConnected() 
    {
		return true;
	}

	@Override
	public void querySingleProduct(final String productId) 
	{
		// Saved so the completion callbacks in tick can report this product.
		m_savedProductId = getRealProductId(productId);
		m_purchaseTimeoutTimer = 60000;
		m_purchasingState = 0;
		// Passing false keeps the current outcome index and only re-rolls the delay.
		setupFakeCommunication(false);
		
		m_imaginaryQueryProductThread = new Thread()
		{
			@Override
	    	public void run()
			{
				String savedProductId = productId;
				
				// Decides at random whether the product counts as already owned.
				boolean alreadyOwned = GluUtil.getRandomBoolean();
				if(alreadyOwned)
				{
					log("Imaginary product query for " + savedProductId + " ALREADY OWNED");
				}
				else
				{
					log("Imaginary product query for " + savedProductId + " NOT YET PURCHASED");
				}
				
		        // tick must keep being called, since only it advances the timer this loop waits
		        // on.
		        while(m_networkCommunicationTimer <= NETWORK_COMMUNICATION_TIMER)	// wait out the simulated network delay
				{
					GluUtil.sleep(250);
				}
		        
		        synchronized(PURCHASE_COMPLETION_LOCK)
				{
		        	if(alreadyOwned)
		        	{
		        		// Owned: tick will report the item as given on its next call.
		        		m_purchasingState = 1;
		        	}
		        	else
		        	{
		        		// Not owned: starts a simulated purchase, which advances the outcome and
		        		// arms a fresh 60-second timeout; buyProduct's synchronized block
		        		// re-enters the lock already held here, which Java allows.
		        		buyProduct(savedProductId);
		        	}
		        	// Clearing this field tells tick that no query is running.
		        	m_imaginaryQueryProductThread = null;
				}
			}
		};
		m_imaginaryQueryProductThread.start();
	}
    
    private boolean asynchronousRemoveUserItem(String realProductId)
    {
    	// Returns true when native code answers with a nonzero value.
    	return GluJNI.iapCallbackEventS(6, 0, IAP.m_realToNativeProductIdHash.get(realProductId)) != 0;
    }
    
    private boolean asynchronousGiveUserItem(String realProductId)
    {
    	return GluJNI.iapCallbackEventS(5, 0, IAP.m_realToNativeProductIdHash.get(realProductId)) != 0;
	}
    
    private void giveUserCurrentItem()
    {
    	// Reports code 2 for the saved product, then resets the state so tick sends it only once.
    	GluJNI.iapCallbackEventS(2, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId));
    	m_savedProductId = null;
    	m_purchaseTimeoutTimer = 16435934;
        m_purchasingState = 0;
    }
    
    private void cancelCurrentItem()
    {
    	// Reports code 1 for the saved product, then resets the state.
    	GluJNI.iapCallbackEventS(1, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId));
    	m_savedProductId = null;
    	m_purchaseTimeoutTimer = 16435934;
        m_purchasingState = 0;
    }
    
    private void currentItemFailed()
    {
    	// Reports code 4 for the saved product, then resets the state.
    	GluJNI.iapCallbackEventS(4, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId));
    	m_savedProductId = null;
    	m_purchaseTimeoutTimer = 16435934;
        m_purchasingState = 0;
    }
    
    private void currentItemTimeout()
    {
    	// Reports code 8 for the saved product; tick has already cleared the worker thread field
    	// before calling this.
    	GluJNI.iapCallbackEventS(8, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId));
    	m_savedProductId = null;
    	m_purchaseTimeoutTimer = 16435934;
        m_purchasingState = 0;
    }
    
    private void log(String str)
    {
    	// Each message is wrapped in banner lines so it stands out in the log.
    	Debug.log(TAG, IAP_TEST_DECORATION);
    	Debug.log(TAG, str);
    	Debug.log(TAG, IAP_TEST_DECORATION);
    }
}
