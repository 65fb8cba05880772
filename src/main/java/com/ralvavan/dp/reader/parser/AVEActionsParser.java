/*
 * Works as a SAX handler: startElement turns each action element into a model object through
 * createAction. createAction builds the instance from the type attribute, fills its fields through
 * setFields and, for IAveActionXML actions, keeps the element rebuilt as text. setFields finds
 * each target field with findField and converts the attribute text with convert, and
 * AVEDocumentParser reuses these steps for every model class. Actions pile up in _aveActions in
 * document order and the list is never cleared, so reusing the parser appends to it.
 */
package com.ralvavan.dp.reader.parser;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.IAveActionXML;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the actions of an XML text: one action per &lt;action&gt; element, whatever encloses it.
 * The type attribute is a code or a name (AveActionDescription.createActionDescription); every
 * other attribute sets the model field of the same name with a leading underscore, e.g.
 * contentID="score" sets _contentID. Unknown attributes are ignored.
 */
public class AVEActionsParser<T extends AveActionDescription> extends DefaultHandler {

    protected List<T> _aveActions = new ArrayList<T>();

    /**
     * The actions read so far; never null, even after a parse error.
     */
    public List<T> getAveActions() {
        return _aveActions;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Every element named action is read, nested or not; all other elements are passed over.
        if ("action".equals(qName)) {
            _aveActions.add((T) createAction(attributes));
        }
    }

    /**
     * An IAveActionXML action keeps its element as XML with single quotes, so that it fits in a
     * double-quoted JavaScript string.
     */
    protected AveActionDescription createAction(Attributes attributes) throws SAXException {
        String type = attributes.getValue("type");
        AveActionDescription action = AveActionDescription.createActionDescription(type);
        setFields(action, attributes);

        // The XML is built from the attributes alone, after setFields, so any content nested in
        // the element is not part of it.
        if (action instanceof IAveActionXML) {
            StringBuilder xml = new StringBuilder("<action");
            for (int i = 0; i < attributes.getLength(); i++) {
                // Attributes are copied in the order SAX reports them, with values untouched, and
                // type is included: a="1" b="x" gives "<action a='1' b='x'/>".
                xml.append(' ').append(attributes.getQName(i)).append("='").append(attributes.getValue(i)).append('\'');
            }
            ((IAveActionXML) action).setXML(xml.append("/>").toString());
        }
        return action;
    }

    protected void setFields(Object target, Attributes attributes) throws SAXException {
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getQName(i);
            Field field = findField(target.getClass(), "_" + name);
            // Attributes with no matching field are skipped silently. An action's type is used
            // only by createActionDescription and is never written to a field, while FileSource's
            // type attribute does set _type.
            if (field == null || (target instanceof AveActionDescription && name.equals("type"))) {
                continue;
            }
            try {
                // Private fields need setAccessible. Any conversion or assignment error, e.g.
                // "abc" for an int field, ends the parse as a SAXException that names the
                // attribute and its value.
                field.setAccessible(true);
                field.set(target, convert(field.getType(), attributes.getValue(i)));
            } catch (Exception e) {
                throw new SAXException("Bad value for " + name + ": " + attributes.getValue(i), e);
            }
        }
    }

    /**
     * Walks from the class up through its superclasses and returns the first declared field of
     * that name, so a subclass field hides a same-named one above it. Returns null when no class
     * declares it.
     */
    protected static Field findField(Class<?> type, String name) {
        for (; type != null; type = type.getSuperclass()) {
            try {
                return type.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /**
     * Colours are written #RRGGBB or #AARRGGBB, rects "x,y,width,height", lists "a,b,c".
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected Object convert(Class<?> type, String value) {
        if (type == int.class) {
            // A leading # goes to Color.parseColor, where #RRGGBB gets full alpha, so "#FF0000"
            // gives 0xFFFF0000; anything else must be a decimal int, e.g. "12".
            return value.startsWith("#") ? Color.parseColor(value) : Integer.parseInt(value);
        } else if (type == long.class) {
            return Long.parseLong(value);
        } else if (type == double.class) {
            return Double.parseDouble(value);
        } else if (type == boolean.class) {
            // Only "true", in any letter case, gives true; "1" or "yes" give false.
            return Boolean.parseBoolean(value);
        } else if (type.isEnum()) {
            // The value must be an enum constant name exactly, letter case included.
            return Enum.valueOf((Class<Enum>) type, value);
        } else if (type == Constants.Rect.class) {
            // Values after the fourth are ignored, and fewer than four end the parse;
            // "10,20,300,40" gives origin (10,20) and size 300 by 40.
            String[] v = value.split(",");
            return new Constants.Rect(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]));
        } else if (type == List.class) {
            // Items are not trimmed, and split drops trailing empty items, so "a,b," gives [a, b].
            // The result is a mutable ArrayList.
            return new ArrayList<String>(Arrays.asList(value.split(",")));
        }
        // Any other type gets the raw String, which only a String field accepts.
        return value;
    }
}
