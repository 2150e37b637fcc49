/*
 * Writing flattens an element into an ordered map from tag name to escaped text and emits only the
 * entries whose text differs from the parent's. Reading copies the parent's element and overwrites
 * it with every known tag the XML holds, so an omitted tag inherits the parent's value. Plug-in
 * lists travel whole: an extension that changes one plug-in writes the entire list, and reading
 * replaces the entire list. Malformed XML, a root other than EarlyWarn and an unknown data source
 * type all become a KDBizException.
 */
package kd.bos.metadata.earlywarn.warn;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.earlywarn.warn.EWPlugin;
import kd.bos.entity.earlywarn.warn.EarlyWarnDataSourceType;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.exception.KDBizException;

/**
 * An early-warn object as XML: an extension's XML holds only what differs from its parent, and reading it applies
 * that to the parent.
 */
public class EarlyWarnTemplate {
    private static final String ROOT = "EarlyWarn";
    /**
     * values() pairs these names with pluginLists() by index, so the two orders must match.
     */
    private static final List<String> PLUGIN_LISTS = Arrays.asList("DataSources", "WriteOuts", "MessageCompilers",
            "MessageHandlers", "CustomReceivers");

    /** The XML of an object: its values that differ from the parent's, or all of them with no parent. */
    public String buildDiffXml(EarlyWarnMetadata current, EarlyWarnMetadata parent, boolean indent) {
        Map<String, String> values = values(current.getWarnElement());
        Map<String, String> parentValues = parent == null ? new LinkedHashMap<>() : values(parent.getWarnElement());
        StringBuilder xml = new StringBuilder("<" + ROOT + ">");
        for (Map.Entry<String, String> value : values.entrySet()) {
            // Texts are compared after escaping: with Number "W01" in both and Name "A" against
            // the parent's "B", only <Name>A</Name> is written.
            if (parent == null || !Objects.equals(value.getValue(), parentValues.get(value.getKey()))) {
                // Plug-in list values are already markup, so they go in unescaped and become
                // Plugin child elements.
                xml.append(indent ? "\n  " : "").append('<').append(value.getKey()).append('>').append(value.getValue())
                        .append("</").append(value.getKey()).append('>');
            }
        }
        // indent only puts a newline and two spaces before each tag, and a newline before the
        // closing root.
        return xml.append(indent ? "\n" : "").append("</" + ROOT + ">").toString();
    }

    /** The object an XML gives: the parent's (or a new one), with what the XML holds. */
    public EarlyWarnMetadata getMetadata(String xml, EarlyWarnMetadata parent) {
        // A JSON round trip copies the parent's element, so the setters below leave the parent
        // unchanged.
        EarlyWarnElement element = parent == null ? new EarlyWarnElement()
                : SerializationUtils.fromJsonString(SerializationUtils.toJsonString(parent.getWarnElement()), EarlyWarnElement.class);
        // Only direct children of the root are read; Plugin elements nested in a list are read by
        // plugins().
        NodeList nodes = parse(xml).getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (!(nodes.item(i) instanceof Element)) {
                continue;
            }
            Element node = (Element) nodes.item(i);
            String text = node.getTextContent().trim();
            switch (node.getTagName()) {
                case "Number":
                    element.setNumber(text);
                    break;
                case "Name":
                    // Only one text is read, so the name becomes a LocaleString built from it.
                    element.setName(new LocaleString(text));
                    break;
                case "DataSourceId":
                    // An empty tag means none: values() writes a null id as an empty tag and it
                    // reads back here as null, which also lets an extension clear its parent's id.
                    element.setDataSourceId(text.isEmpty() ? null : text);
                    break;
                case "DataSourceType":
                    try {
                        // The text must name an enum constant; anything else is reported as bad
                        // XML.
                        element.setDataSourceTypeObj(EarlyWarnDataSourceType.valueOf(text));
                    } catch (IllegalArgumentException e) {
                        throw badXml(e);
                    }
                    break;
                case "ConditionFormId":
                    element.setConditionFormId(text.isEmpty() ? null : text);
                    break;
                default:
                    // Any other tag is ignored.
                    if (PLUGIN_LISTS.contains(node.getTagName())) {
                        setPlugins(element, node.getTagName(), plugins(node));
                    }
            }
        }
        // Only the element is set: master, parent, application and developer stay unset, and leaf
        // stays true.
        EarlyWarnMetadata meta = new EarlyWarnMetadata();
        meta.setWarnElement(element);
        return meta;
    }

    private static Map<String, String> values(EarlyWarnElement element) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("Number", escape(element.getNumber()));
        values.put("Name", escape(element.getName() == null ? null : element.getName().getLocaleValue()));
        values.put("DataSourceId", escape(element.getDataSourceId()));
        values.put("DataSourceType", String.valueOf(element.getDataSourceTypeObj()));
        values.put("ConditionFormId", escape(element.getConditionFormId()));
        List<List<EWPlugin>> lists = pluginLists(element);
        for (int i = 0; i < lists.size(); i++) {
            StringBuilder plugins = new StringBuilder();
            for (EWPlugin plugin : lists.get(i)) {
                // The description attribute is left out when null, which plugins() reads back as
                // null.
                plugins.append("<Plugin className=\"").append(escape(plugin.getClassName())).append("\" enabled=\"")
                        .append(plugin.isEnabled()).append(plugin.getDescription() == null ? "" : "\" description=\""
                                + escape(plugin.getDescription())).append("\"/>");
            }
            // An empty list gives an empty text, so an extension that drops all of its parent's
            // plug-ins writes an empty tag, which reads back as an empty list.
            values.put(PLUGIN_LISTS.get(i), plugins.toString());
        }
        return values;
    }

    /** The plug-in lists of an object, in the order of PLUGIN_LISTS. */
    private static List<List<EWPlugin>> pluginLists(EarlyWarnElement element) {
        return Arrays.asList(element.getDataSources(), element.getWriteOuts(), element.getMessageCompilers(),
                element.getMessageHandlers(), element.getCustomReceivers());
    }

    /** A plug-in list of the XML replaces the object's (the parent's) list. */
    private static void setPlugins(EarlyWarnElement element, String list, List<EWPlugin> plugins) {
        // Called only with names from PLUGIN_LISTS, so the default branch is CustomReceivers.
        switch (list) {
            case "DataSources":
                element.setDataSources(plugins);
                break;
            case "WriteOuts":
                element.setWriteOuts(plugins);
                break;
            case "MessageCompilers":
                element.setMessageCompilers(plugins);
                break;
            case "MessageHandlers":
                element.setMessageHandlers(plugins);
                break;
            default:
                element.setCustomReceivers(plugins);
        }
    }

    private static List<EWPlugin> plugins(Element list) {
        List<EWPlugin> plugins = new ArrayList<>();
        // Finds Plugin elements at any depth under the list element.
        NodeList nodes = list.getElementsByTagName("Plugin");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            EWPlugin plugin = new EWPlugin();
            plugin.setClassName(node.getAttribute("className"));
            // Any value but "false", a missing attribute included, means enabled.
            plugin.setEnabled(!"false".equals(node.getAttribute("enabled")));
            plugin.setDescription(node.hasAttribute("description") ? node.getAttribute("description") : null);
            plugins.add(plugin);
        }
        return plugins;
    }

    private static Node parse(String xml) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            // The wrong root tag's name becomes the exception message.
            if (!ROOT.equals(root.getTagName())) {
                throw new IllegalArgumentException(root.getTagName());
            }
            return root;
        } catch (Exception e) {
            throw badXml(e);
        }
    }

    private static KDBizException badXml(Exception e) {
        // The localized text gets the cause's message in place of %s.
        return new KDBizException(String.format(ResManager.loadKDString("业务预警对象的XML不正确：%s", "EarlyWarnTemplate_0",
                "bos-earlywarn"), e.getMessage()));
    }

    private static String escape(String text) {
        // & is replaced first; otherwise the & of an &lt; made for a < would be escaped again into
        // &amp;lt;.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
