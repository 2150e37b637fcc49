package kd.bos.param.service;

import java.util.Map;

import kd.bos.entity.param.ParamPublishObject;

/**
 * The parameter service: published parameter forms and public parameters, read through the parameter cache.
 */
public interface IParameterReaderService {
    /**
     * In ParameterReaderServiceImpl, a non-blank cloud id is used before the app id.
     */
    ParamPublishObject getParameterObject(String cloudId, String appId);

    Map<String, Object> loadPublicParameterFromCache(String formId);
}
