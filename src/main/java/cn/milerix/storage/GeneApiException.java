/*
 * Unchecked exception for storage API failures, carrying a message and an optional numeric code.
 */
package cn.milerix.storage;

public class GeneApiException extends RuntimeException {
    /**
     * Stays -1 unless the two-argument constructor sets it.
     */
    private int code = -1;

    public GeneApiException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public GeneApiException(String msg) {
        super(msg);
    }

    public GeneApiException() {
        super();
    }

    public int getCode() {
        return code;
    }


}
