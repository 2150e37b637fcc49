package kd.bos.entity.param;

/**
 * A request for the custom parameters (the key-value settings of the system management console); as made here it
 * asks for all of them.
 */
public class CustomParam {
}
