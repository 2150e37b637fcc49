// Replaces the CFCA verification provider: the same RSA SHA-256 check as the TopESA replacement.
package kd.bos.cfca;

import kd.bos.ca.TopESAService;

public class CFCAServcice extends TopESAService {
}
