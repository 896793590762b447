package com.garsafen.mobile.api;

public enum Result {

	/** Result. value=0 and error=false. */
    Cancelled (0,"Transaction Cancelled by User"),
    
    /** Result. value=100 and error=false. */
    OK (100,"Success!"),
    
    /** Error. value=200 and error=true. */
    NetworkError (200,"Network Error"),
    
    /** Error. value=201 and error=true. */
    AirplaneMode (201,"Network Error. Is airplane mode turned on?"),
    
    /** Error. value=202 and error=true. */
    TransactionFailed (202,"Transaction Failed"),
    
    /** Error. value=203 and error=true. */
    InvalidArguments (203,"Invalid Arguments"),
    
    /** Error. value=204 and error=true. */
    NoService (204,"Phone has no service"),
    
    /** Error. value=205 and error=true. */
    SimError (205,"Phone is offline"),
    
    /** Error. value=206 and error=true. */
    InvalidPhoneNumber (206,"Phone does not have a valid number"),
    
    /** Error. value=207 and error=true. */
    SmsTimeout (207,"Did not recieve SMS from Boku Server"),
    
    /** Error. value=208 and error=true. */
    PrepareCallFailure (208,"Prepare Call failed"),
    
    /** Error. value=209 and error=true. */
    PurchaseCallFailure (209,"Purchase call failed"),
    
    /** Error. value=210 and error=true. */
    VerifyCallTimeout (210,"Transaction timed out"),

    /** Error. value=211 and error=true. */
    HttpTimeout (211,"Timeout communicating with Boku servers"),
    
    /** Error. value=212 and error=true. */
    InvalidResponseSignature (212,"Invalid response signature"),
    
    /**
     * Keep error constants at 200 or above, because isError decides only by that threshold.
     */
    ;

    private int code;
    private String message;
    
    private Result(int code, String message)
    {
    	this.code = code;
    	this.message = message;
    }
    
    public final int getCode() {
		return code;
	}

	public final String getMessage() {
		return message;
	}

	/**
	 * Throws NullPointerException if result is null.
	 */
	public static boolean isError(Result result)
    {
    	return isError(result.getCode());
    }
    
    /**
     * Any code of 200 or more is an error, so Cancelled (0) and OK (100) are not reported as
     * failures.
     */
    public static boolean isError(int code)
    {
    	return code >= 200;
    }
}
