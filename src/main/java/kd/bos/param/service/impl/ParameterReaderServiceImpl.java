/*
 * Implements the parameter service by handing each call straight to the matching static method of
 * ParameterReader, keeping no state of its own.
 */
package kd.bos.param.service.impl;

import java.util.Map;

import kd.bos.entity.param.ParamPublishObject;
import kd.bos.param.ParameterReader;
import kd.bos.param.service.IParameterReaderService;

/**
 * The parameter service, on ParameterReader.
 */
public class ParameterReaderServiceImpl implements IParameterReaderService {
    @Override
    public ParamPublishObject getParameterObject(String cloudId, String appId) {
        return ParameterReader.getParameterObject(cloudId, appId);
    }

    @Override
    public Map<String, Object> loadPublicParameterFromCache(String formId) {
        // Whether a cache is read is decided inside ParameterReader.loadPublicParameter, not here.
        return ParameterReader.loadPublicParameter(formId);
    }
}
