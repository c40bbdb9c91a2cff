/*
 * Parses an XML string into an array of Properties, with one Properties for each item element
 * directly under the root. Each is filled from the name and value attributes of that item's entry
 * elements; both are trimmed and the value is passed through StringUtil.decodeForXML. A null or
 * blank string gives an empty array, not null.
 */
package cn.com.brivotia.netcert.base;

import cn.com.brivotia.netcert.exceptions.InvalidResponseException;
import cn.com.brivotia.netcert.util.StringUtil;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The SEARCHRESULT value of a MULTISEARCHCERT reply:
 * &lt;items&gt;&lt;item&gt;&lt;entry name="" value=""/&gt;...&lt;/item&gt;...&lt;/items&gt;, one
 * Properties per item.
 */
public class MultiResponse {
    private Properties[] multiResult;

    public MultiResponse(String result) throws Exception {
        Vector vtProperties = new Vector();
        if (result != null && result.trim().length() > 0) {
            // The parser is named by its class, so Xerces must be on the classpath, and a
            // malformed document makes build throw out of the constructor.
            SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
            Document doc = builder.build(new StringReader(result));
            List listItem = doc.getRootElement().getChildren("item");
            Iterator itItem = listItem.iterator();
            while (itItem.hasNext()) {
                Properties proItem = new Properties();
                Iterator itEntry = ((Element) itItem.next()).getChildren("entry").iterator();
                while (itEntry.hasNext()) {
                    Element eEntry = (Element) itEntry.next();
                    Attribute aEntryName = eEntry.getAttribute("name");
                    Attribute aEntryValue = eEntry.getAttribute("value");
                    // An entry lacking either attribute aborts the whole parse, and no partial
                    // result is kept.
                    if (aEntryName == null || aEntryValue == null) {
                        throw new InvalidResponseException("Not found entry name or value tag");
                    }
                    // Entries that share a name within one item overwrite each other, so the last
                    // one wins.
                    proItem.put(aEntryName.getValue().trim(),
                            StringUtil.decodeForXML(aEntryValue.getValue().trim()));
                }
                vtProperties.add(proItem);
            }
        }
        multiResult = new Properties[vtProperties.size()];
        vtProperties.toArray(multiResult);
    }

    public Properties[] getMultiResult() {
        return multiResult;
    }
}
