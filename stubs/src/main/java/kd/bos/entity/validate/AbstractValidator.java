package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Plain stand-in for the host platform: a check that the operation runner runs on the bills.
 */
public abstract class AbstractValidator {
    private String operateKey;
    private ExtendedDataEntity[] dataEntities;

    public abstract void validate();

    public void initialize(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        dataEntity.getErrors().add(message);
    }
}
