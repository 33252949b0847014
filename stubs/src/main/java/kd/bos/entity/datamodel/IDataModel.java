// Stand-in of the host platform's kd.bos.entity.datamodel class: IDataModel (a form's data).
package kd.bos.entity.datamodel;

/** A form's data model: the value of a field of the bill on the form. */
public interface IDataModel {

    Object getValue(String key);
}
