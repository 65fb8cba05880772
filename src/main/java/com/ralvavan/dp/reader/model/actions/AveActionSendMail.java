/*
 * Holds a mail's subject, body and recipient lists. Each list starts empty and is replaced by a
 * comma-separated attribute of the same name, split without trimming; the getters return the live
 * lists.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class AveActionSendMail extends AveActionDescription {

    private String _subject;
    private String _body;
    private List<String> _to = new ArrayList<String>();
    private List<String> _cc = new ArrayList<String>();
    private List<String> _bcc = new ArrayList<String>();

    public AveActionSendMail() {
        super(ACTION_TYPE_SENDMAIL);
    }

    public String getSubject() {
        return _subject;
    }

    public String getBody() {
        return _body;
    }

    public List<String> getTo() {
        return _to;
    }

    public List<String> getCC() {
        return _cc;
    }

    public List<String> getBCC() {
        return _bcc;
    }
}
