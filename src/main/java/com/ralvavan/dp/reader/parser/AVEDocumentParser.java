/*
 * Builds the whole document model in one SAX pass. startElement creates the object for each tag
 * and pushes it on _objects: a model instance, an action, or the tag name itself for a field
 * element. characters collects the text, and endElement pops the object and attaches it to the one
 * beneath. _document is set when a document tag opens and is returned by getDocument; convert
 * needs it, so the document element must open before any layout that names a description.
 */
package com.ralvavan.dp.reader.parser;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESoundRecorderDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LETextDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a document: each element names a model class (TAGS), its attributes set that object's
 * fields as in AVEActionsParser, and the object goes into the enclosing object's list or field of
 * its type (an article into the document's articles, an action into its element's actions...).
 * An element of another name sets the enclosing object's field of that name to its text, e.g.
 * &lt;htmlContentWithStyle&gt;&lt;![CDATA[...]]&gt;&lt;/htmlContentWithStyle&gt;. A layout names
 * its description by id: layoutDescription="portrait".
 */
public class AVEDocumentParser extends AVEActionsParser<AveActionDescription> {

    /**
     * Tag names are matched exactly. Any tag not listed here, other than action, is treated as a
     * field element.
     */
    private static final Map<String, Class<?>> TAGS = new HashMap<String, Class<?>>();

    static {
        TAGS.put("document", AVEDocument.class);
        TAGS.put("layoutDescription", LayoutDescription.class);
        TAGS.put("anchor", Anchor.class);
        TAGS.put("article", Article.class);
        TAGS.put("layout", Layout.class);
        TAGS.put("page", Page.class);
        TAGS.put("spread", Spread.class);
        TAGS.put("image", LEImageDescription.class);
        TAGS.put("toggleButton", LEToggleButtonDescription.class);
        TAGS.put("imagesCollection", LEImageCollectionDescription.class);
        TAGS.put("marker", LEMarkerDescription.class);
        TAGS.put("text", LETextDescription.class);
        TAGS.put("video", LEVideoDescription.class);
        TAGS.put("webView", LEWebViewDescription.class);
        TAGS.put("fileSource", FileSource.class);
        TAGS.put("subLayout", LESubLayoutDescription.class);
        TAGS.put("animatedImage", LEAnimatedImageDescription.class);
        TAGS.put("soundRecorder", LESoundRecorderDescription.class);
    }

    private AVEDocument _document;
    private Deque<Object> _objects = new ArrayDeque<Object>();
    private StringBuilder _text = new StringBuilder();

    public AVEDocument getDocument() {
        return _document;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Text is reset at every start tag, so only plain-text or CDATA content of a field element
        // arrives intact.
        _text.setLength(0);
        // A tag that is neither action nor in TAGS stays as its name String, which endElement
        // reads as the name of a field to set from the text.
        Object object = qName;
        if ("action".equals(qName)) {
            object = createAction(attributes);
        } else if (TAGS.containsKey(qName)) {
            try {
                // Each model class needs a no-argument constructor; a reflection failure ends the
                // parse.
                object = TAGS.get(qName).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new SAXException(e);
            }
            if (object instanceof AVEDocument) {
                // Set before the fields are filled; a later document tag would replace it.
                _document = (AVEDocument) object;
            }
            setFields(object, attributes);
        }
        _objects.push(object);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        _text.append(ch, start, length);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The stack follows the element nesting, so the popped object is the one this end tag
        // closes and the peeked one belongs to its enclosing element.
        Object child = _objects.pop();
        Object parent = _objects.peek();
        if (parent == null) {
            // Only the root element has nothing beneath it, so it is attached nowhere.
            return;
        }
        try {
            if (child instanceof String) {
                // A field element sets the parent's field named "_" plus its tag name to the
                // trimmed text, e.g. a brutContent element sets _brutContent. A missing or
                // non-String field ends the parse as "Bad element".
                Field field = findField(parent.getClass(), "_" + child);
                field.setAccessible(true);
                field.set(parent, _text.toString().trim());
                return;
            }
            // Fields are tried from the parent's class upward, and the first one that accepts the
            // child wins: a List whose element type fits the child gets it appended, otherwise a
            // field of a matching type is set. In a spread, a nested page goes into Spread._pages,
            // which is found before Page's element list; an action inside any element goes into
            // _aveActions.
            for (Class<?> type = parent.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    field.setAccessible(true);
                    if (field.getType() == List.class && ((Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0]).isInstance(child)) {
                        ((List<Object>) field.get(parent)).add(child);
                        return;
                    } else if (field.getType().isInstance(child)) {
                        field.set(parent, child);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            throw new SAXException("Bad element " + qName, e);
        }
        // Reached when no field of the parent accepts the child, e.g. a page placed directly
        // inside a layoutDescription.
        throw new SAXException(qName + " cannot be in " + parent.getClass().getSimpleName());
    }

    @Override
    protected Object convert(Class<?> type, String value) {
        if (type == LayoutDescription.class) {
            // Runs at the layout's start tag against the document as read so far; a null _document
            // ends the parse.
            return _document.getLayoutDescription(value);
        }
        return super.convert(type, value);
    }
}
