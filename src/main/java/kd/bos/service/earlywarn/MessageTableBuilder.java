package kd.bos.service.earlywarn;

import java.util.List;
import java.util.Map;

import kd.bos.entity.earlywarn.warnschedule.MessageTableColumn;

/**
 * The HTML table of a merged message: a head row of the columns' captions, then a row per warned row, as many as
 * fit in the length left.
 */
public class MessageTableBuilder {
    private static final String END = "</table>";
    private final List<MessageTableColumn> columns;
    private final List<Map<String, List<String>>> rows;
    private final int maxLength;

    /** Each row gives the values of each column's field (and its key under "pkid", not shown). */
    public MessageTableBuilder(List<MessageTableColumn> columns, List<Map<String, List<String>>> rows, String dataSourceId,
            int maxLength) {
        this.columns = columns;
        this.rows = rows;
        this.maxLength = maxLength;
    }

    public String build() {
        StringBuilder table = new StringBuilder("<table border=\"1\"><tr>");
        for (MessageTableColumn column : columns) {
            // A column with no caption shows its field key instead.
            table.append("<th>").append(column.getName() == null ? column.getField() : column.getName()).append("</th>");
        }
        table.append("</tr>");
        // The closing tag's length is counted in every check so it always fits. If even the head
        // row does not fit, "" is returned instead of a partial table.
        if (table.length() + END.length() > maxLength) {
            return "";
        }
        for (Map<String, List<String>> row : rows) {
            StringBuilder tr = new StringBuilder("<tr>");
            for (MessageTableColumn column : columns) {
                List<String> values = row.get(column.getField());
                // Several values go into one cell joined by a full-width comma "，"; a field with
                // no values gives an empty cell.
                tr.append("<td>").append(values == null ? "" : String.join("，", values)).append("</td>");
            }
            tr.append("</tr>");
            // Filling stops at the first row that does not fit, and later, shorter rows are not
            // tried. For example, with maxLength 200, a table at 150 and a 60-char row, 150+60+8 >
            // 200, so the table ends at 158.
            if (table.length() + tr.length() + END.length() > maxLength) {
                break;
            }
            table.append(tr);
        }
        return table.append(END).toString();
    }
}
