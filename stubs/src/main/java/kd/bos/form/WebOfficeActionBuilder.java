// Stand-in for the platform's WebOffice client-action builder: the client shows the action a WebOffice control
// sends its editor, with its event and data.
package kd.bos.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.standin.Screen;

public class WebOfficeActionBuilder {
    private String event;
    private Object data;

    public WebOfficeActionBuilder setEvent(String event) {
        this.event = event;
        return this;
    }

    public WebOfficeActionBuilder setData(Object data) {
        this.data = data;
        return this;
    }

    public void invokeControlMethod(IClientViewProxy proxy, String key) {
        Screen.show("weboffice " + key + " " + event + ": " + JSON.toJSONString(data, SerializerFeature.MapSortField));
    }
}
