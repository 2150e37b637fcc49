// Stand-in for the platform's IInteService: the user's formats; no stand-in serves it, as no job here reaches it.
package kd.bos.inte.api;

import java.util.Map;

public interface IInteService {
    Map<String, String> getTimeFormat(Long userId);
}
