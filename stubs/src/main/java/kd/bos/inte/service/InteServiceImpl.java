// Stand-in for the platform's internationalisation service (IInteService): every user's time format is HH:mm:ss.
package kd.bos.inte.service;

import java.util.Collections;
import java.util.Map;

import kd.bos.inte.api.IInteService;

public class InteServiceImpl implements IInteService {
    @Override
    public Map<String, String> getTimeFormat(Long userId) {
        return Collections.singletonMap("timeFormat", "HH:mm:ss");
    }
}
