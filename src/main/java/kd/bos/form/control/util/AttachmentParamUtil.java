package kd.bos.form.control.util;

import java.util.Map;

import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;

/**
 * The attachment settings kept in the public parameter form bos_fileserverconfig.
 */
public class AttachmentParamUtil {

    private static final String FILE_SERVER_CONFIG = "bos_fileserverconfig";

    /**
     * The configured online-edit mode: "3" OnlyOffice, "4" Yozo, "21" WPS public cloud, "22" WPS private, "11" and
     * "12" (a token login in the file's URL); null when the form holds no saved parameters.
     */
    public static Object getEditType() {
        Map<String, Object> param = ((IParameterReaderService)ServiceSvcFactory.getService(IParameterReaderService.class))
                .loadPublicParameterFromCache(FILE_SERVER_CONFIG);
        // Null when the form has no saved parameters, and also when the map lacks "editmode".
        return param == null ? null : param.get("editmode");
    }
}
