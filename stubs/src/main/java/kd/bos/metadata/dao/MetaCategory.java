// Stand-in for the platform's MetaCategory: the kinds of metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
