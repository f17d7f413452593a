package ipsk.beans;

import ipsk.beans.validation.ValidationResult;

/**
 * A bean together with the result of validating the input that was applied to it.
 */
public class BeanModel<T> {

	private T bean;

	private ValidationResult validationResult;

	public BeanModel(T bean) {
		this.bean = bean;
	}

	public T getBean() {
		return bean;
	}

	public ValidationResult getValidationResult() {
		return validationResult;
	}

	public void setValidationResult(ValidationResult validationResult) {
		this.validationResult = validationResult;
	}
}
