package kd.bos.form.plugin.param;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceFactory;

/**
 * The parameter console: the base of the consoles that show and save parameter forms.
 */
public class ParamConsolePlugin extends AbstractFormPlugin {
    /**
     * getClass() is the runtime class, so each console subclass logs under its own name; the
     * reader service is looked up once per plugin instance.
     */
    protected final Log log = LogFactory.getLog(getClass());
    protected final IParameterReaderService parameterReaderService = ServiceFactory.getService(IParameterReaderService.class);
}
