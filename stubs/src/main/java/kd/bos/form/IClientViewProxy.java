// Stand-in for the platform's IClientViewProxy: what the server tells the client to show.
package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

public interface IClientViewProxy {
    void setEntryFieldValue(AbstractGrid grid, String fieldKey, int row, Object value);

    /** An action for the client, e.g. setPageLoading. */
    default void addAction(String action, Object param) {
        kd.bos.standin.Screen.show("client action " + action + ": " + com.alibaba.fastjson.JSON.toJSONString(param,
                com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
    }
}
