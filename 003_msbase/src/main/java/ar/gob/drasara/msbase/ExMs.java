/*
 * Carries a microservice error reply: its "sms" becomes the exception message and an optional
 * "detail" string is kept for printing.
 */
package ar.gob.drasara.msbase;

import io.vertx.core.json.JsonObject;

public class ExMs extends Exception {
    private JsonObject error;
    private String detail;

    public ExMs() {
    }
    
    public ExMs(JsonObject error) {
        super(error.getString("sms"));
        this.error = error;
        if(error.containsKey("detail")){
            this.detail = error.getString("detail");
        }
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    
    
}
