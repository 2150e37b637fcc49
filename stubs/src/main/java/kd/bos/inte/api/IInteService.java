// Stand-in for the platform's IInteService: the user's formats (served by kd.bos.inte.service.InteServiceImpl).
package kd.bos.inte.api;

import java.util.Map;

public interface IInteService {
    Map<String, String> getTimeFormat(Long userId);
}
