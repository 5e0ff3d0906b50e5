/*
 * Holds the status code and body a command produced, and whether the process should stop once the
 * reply is written; CommandHelper reads all three.
 */
package br.com.dorrenex.api.httpcmd;

public class HttpResponse
{
    private int code = 200;
    private String content;
    /**
     * Only the three-argument constructor can set this; the two-argument one leaves it false.
     */
    private boolean quitAfter = false;


    public HttpResponse(int code, String content, boolean quitAfter) {
        setCode(code);
        setContent(content);
        this.quitAfter = quitAfter;
    }

    public HttpResponse(int code, String content) {
        setCode(code);
        setContent(content);
        this.quitAfter = false;
    }

    public String getContent() {
        return content;
    }

    public boolean getQuitAfter() {
        return quitAfter;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
