package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * Plain stand-in for the host platform's operation runner. It creates the plugins that
 * opplugins.properties names for the form and runs one operation on the bills in the host's order:
 * prepare fields, validators (a bill with an error leaves the operation), before the transaction
 * (a cancel ends it), begin, the operation's own status change and save, end.
 */
public class OperationServiceHelper {
    private static final String REGISTRATION = "opplugins.properties";

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = createPlugIns(entityNumber);
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onPreparePropertys(prepareArgs);
            plugIn.onAddValidators(validatorArgs);
        }
        ExtendedDataEntity[] entities = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            entities[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.initialize(operationKey, entities);
            validator.validate();
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity entity : entities) {
            result.getMessages().addAll(entity.getErrors());
            if (entity.getErrors().isEmpty()) {
                passed.add(entity.getDataEntity());
            }
        }
        DynamicObject[] bills = passed.toArray(new DynamicObject[0]);
        if (bills.length == 0) {
            return result;
        }
        // Nothing here runs in a transaction, so a KDBizException thrown in
        // endOperationTransaction leaves the bills already saved, where the host platform rolls
        // the transaction back.
        try {
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, bills);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(beforeArgs);
            }
            if (beforeArgs.isCancel()) {
                result.getMessages().add(beforeArgs.getCancelMessage());
                return result;
            }
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, bills);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(beginArgs);
            }
            for (DynamicObject bill : bills) {
                bill.set("billstatus", statusAfter(operationKey, bill.getString("billstatus")));
            }
            SaveServiceHelper.save(bills);
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, bills);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(endArgs);
            }
        } catch (KDBizException e) {
            result.getMessages().add(e.getMessage());
        }
        return result;
    }

    /**
     * The status change is fixed here by operation key; the host platform takes it from each
     * operation's configuration in metadata.
     */
    private static String statusAfter(String operationKey, String billStatus) {
        switch (operationKey) {
            case "submit":
                return "B";
            case "audit":
                return "C";
            case "unsubmit":
            case "unaudit":
                return "A";
            default:
                return billStatus == null ? "A" : billStatus;
        }
    }

    private static List<AbstractOperationServicePlugIn> createPlugIns(String entityNumber) {
        Properties registration = new Properties();
        // The plugins come from a comma-separated class list per form in opplugins.properties on
        // the classpath, whereas the host platform takes them from the form's operation metadata.
        try (InputStream in = OperationServiceHelper.class.getClassLoader().getResourceAsStream(REGISTRATION)) {
            registration.load(in);
            List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
            for (String name : registration.getProperty(entityNumber, "").split(",")) {
                if (!name.trim().isEmpty()) {
                    plugIns.add((AbstractOperationServicePlugIn) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                }
            }
            return plugIns;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the plugins of " + entityNumber, e);
        }
    }
}
