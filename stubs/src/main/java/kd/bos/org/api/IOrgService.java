// Stand-in for the platform's IOrgService: the org structure.
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {
    /** The orgs under the given ones (their children, and theirs), and the given ones too when includeSelf. */
    List<Long> getAllSubordinateOrgs(long orgFuncId, List<Long> orgIds, boolean includeSelf);
}
