// Stand-in for the platform's MetaCategory: design metadata of an entity or of a form.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
