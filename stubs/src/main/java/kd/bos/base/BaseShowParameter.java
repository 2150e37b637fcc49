// Stand-in for the platform's BaseShowParameter: the edit form of a base-data entity.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
