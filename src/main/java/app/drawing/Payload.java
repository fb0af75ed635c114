/*
 * Mutable holder pairing a validity flag with one serializable value, which are false and null
 * until assigned.
 */
package app.drawing;

import java.io.Serializable;

/** 可变的结果容器：一个标志和一个可序列化的值。 */
public final class Payload {
    public boolean valid;
    public Serializable value;
}
