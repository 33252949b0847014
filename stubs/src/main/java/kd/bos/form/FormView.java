// Stand-in of the host platform's kd.bos.form class: FormView (a plain IFormView the host builds).
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A form view held in memory: its show parameter, its controls by key, and a record of the
 * messages shown, the forms opened from it and the views whose actions were sent.
 */
public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final Map<String, Object> controls = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<IFormView> sentActions = new ArrayList<>();

    /** A view with a new, empty show parameter. */
    public FormView() {
        this(new FormShowParameter());
    }

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    /** Host side: puts a control on the form under the given key. */
    public FormView addControl(String key, Object control) {
        controls.put(key, control);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentActions.add(view);
    }

    /** The messages shown, oldest first. */
    public List<String> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    /** The forms opened from this view, oldest first. */
    public List<FormShowParameter> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }

    /** The views whose actions were sent through this view, oldest first. */
    public List<IFormView> getSentActions() {
        return Collections.unmodifiableList(sentActions);
    }
}
