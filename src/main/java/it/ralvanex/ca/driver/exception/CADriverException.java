/*
 * Checked exception for driver failures that carries a result enum, optional format arguments and
 * extra text. Instances are built only through the nested builder, which is reached by getBuilder
 * or by the two factory methods. The constructor builds the message from the enum's code and
 * template before it stores the parts.
 */
package it.ralvanex.ca.driver.exception;

import it.ralvanex.ca.driver.result.CADriverResultEnum;

public class CADriverException extends Exception {

     private CADriverResultEnum result = CADriverResultEnum.ERROR_GENERIC;
     private Object[] messageArgs;
     private String addInfo;

    public CADriverResultEnum getResult() {
        return result;
    }

    public Object[] getMessageArgs() {
        return messageArgs;
    }

    public static class CADriverExceptionBuilder {
        private Exception cause = null;
        private CADriverResultEnum result = CADriverResultEnum.ERROR_GENERIC;
        private String addInfo = null;
        private Object[] msgArgs = null;

        /**
         * Protected, so outside code starts a builder through getBuilder instead of new.
         */
        protected CADriverExceptionBuilder() {
            
        }

        public CADriverExceptionBuilder withCause(Exception ex) {
            cause = ex;
            return this;
        }
        
        public CADriverExceptionBuilder withResult(CADriverResultEnum result) {
            this.result = result;
            return this;
        }        

        public CADriverExceptionBuilder withAddInfo(String addInfo) {
            this.addInfo = addInfo;
            return this;
        }
        
        public CADriverExceptionBuilder withMsgArgs(Object... msgArgs) {
            this.msgArgs = msgArgs;
            return this;
        }
        
        /**
         * Unset fields keep their defaults: result ERROR_GENERIC, and a null cause, addInfo and
         * arguments. A null passed to withResult makes build throw IllegalArgumentException.
         */
        public CADriverException build() {
            return new CADriverException(result ,cause, addInfo, msgArgs);
        }
    }
    
    public static CADriverExceptionBuilder getBuilder() {
        return new CADriverExceptionBuilder();
    }
    
    public static CADriverException fromException(Exception ex) {
        return CADriverException.getBuilder()
                .withResult(CADriverResultEnum.NESTED_EXCEPTION)
                .withCause(ex)
                .build();
    }

    /**
     * The CA response text fills the %s of CA_ERROR, so "timeout" gives "Error C0006 - CA
     * exception: timeout".
     */
    public static CADriverException fromCAException(String res) {
        return CADriverException.getBuilder()
                .withResult(CADriverResultEnum.CA_ERROR)
                .withMsgArgs(res)
                .build();
    }
    
    private CADriverException(CADriverResultEnum result, Throwable cause, String addInfo, Object... messageArgs) {
        // super must run first, so the message is built before the null check; getExceptionMessage
        // returns null for a null result instead of failing.
        super(getExceptionMessage(result, addInfo, messageArgs), cause);

        if (result == null) {
            throw new IllegalArgumentException("Result enum used to initialize " + getClass().getSimpleName() + " cannot be null.");
        }
        
        this.result = result;
        this.addInfo = addInfo;
        this.messageArgs = messageArgs;
    }   
    
    private static String getExceptionMessage(CADriverResultEnum resultEnum, String addInfo, Object... msgArgs) {
        if (resultEnum == null) {
            return null;
        }
        
        // Format arguments win over addInfo. With arguments the template is filled and addInfo is
        // dropped. Without them the raw template is used and addInfo is appended, so ERROR_GENERIC
        // with "db down" gives "Error C0001 - Generic error - db down".
        return "Error " + resultEnum.getCode() + " - " + ((msgArgs != null && msgArgs.length > 0) 
                ? String.format(resultEnum.getMessage(), msgArgs)
                : resultEnum.getMessage() + (addInfo != null ? " - " + addInfo : ""));
    }
    
    /**
     * Same text as getMessage, minus any addInfo suffix.
     */
    public String getResultMessage() {
        return getExceptionMessage(result, null, messageArgs);
    }
}
