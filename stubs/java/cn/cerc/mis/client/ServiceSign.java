// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

/**
 * Names a service method as "ServiceClass.method". callLocal and callRemote run it in this process
 * with the caller's session and answer a new sign holding the outcome.
 */
public class ServiceSign {
    private final String id;
    private final String module;
    private boolean ok;
    private String message = "";
    private DataSet dataOut = new DataSet();
    private DataSet dataIn = new DataSet();
    private IHandle handle;

    public ServiceSign(String id) {
        this(id, (String) null);
    }

    /**
     * A sign held by a module's list (StockServices, CsmServices, ...): the service is looked for
     * in that module's packages, so two modules may each have a service of one name.
     */
    public ServiceSign(String id, Class<?> holder) {
        this(id, holder.getPackageName().substring(holder.getPackageName().lastIndexOf('.') + 1));
    }

    private ServiceSign(String id, String module) {
        this.id = id;
        this.module = module;
    }

    public String id() {
        return id;
    }

    public ServiceSign callLocal(IHandle handle) {
        return callLocal(handle, new DataSet());
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return callLocal(handle, dataIn);
    }

    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id, module);
        result.dataIn = dataIn;
        result.handle = handle;
        try {
            result.dataOut = invoke(handle, dataIn);
            result.ok = true;
        } catch (ServiceFailure e) {
            result.message = e.getMessage();
            result.dataOut = e.dataOut;
        } catch (Exception e) {
            result.message = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // a failed call's output carries its message
        if (!result.ok && result.dataOut.message().isEmpty())
            result.dataOut.setMessage(result.message);
        return result;
    }

    /** The other modules are parts of this program, so a remote call runs here too. */
    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return callLocal(token, headIn);
    }

    public boolean isOk() {
        return ok;
    }

    public boolean isFail() {
        return !ok;
    }

    /** Whether the call failed; on failure the message is handed to action. */
    public boolean isFail(Consumer<String> action) {
        if (!ok)
            action.accept(message);
        return !ok;
    }

    public ServiceSign isOkElseThrow() throws ServiceExecuteException {
        if (!ok)
            throw new ServiceExecuteException(message);
        return this;
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        return getDataOutElseThrow().head();
    }

    public DataSet getDataOutElseThrow() throws ServiceExecuteException {
        if (!ok)
            throw new ServiceExecuteException(message);
        return dataOut;
    }

    public String message() {
        return message;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    /** The input the call was given (empty before a call). */
    public DataSet dataIn() {
        return dataIn;
    }

    /** A new key under which the call's input is kept, for an export link (see ServiceExport). */
    public String getExportKey() {
        return ServiceExport.build(handle, dataIn);
    }

    private DataSet invoke(IHandle handle, DataSet dataIn) throws Exception {
        String[] parts = id.split("\\.");
        Object bean = Application.getContext().getBean(beanName(parts[0], module));
        Method method = Arrays.stream(bean.getClass().getMethods()).filter(m -> m.getName().equals(parts[1]))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("service not found: " + id));
        if (bean instanceof Handle)
            ((Handle) bean).setSession(handle.getSession());
        for (DataValidate rule : method.getAnnotationsByType(DataValidate.class))
            DataValidateException.stopRun(rule.message().isEmpty() ? rule.value() + " 不允许为空！" : rule.message(),
                    !dataIn.head().hasValue(rule.value()));
        dataIn.first();
        try {
            if (method.getParameterCount() == 0) {
                CustomService service = (CustomService) bean;
                service.setDataIn(dataIn);
                Object ok = method.invoke(service);
                service.dataOut().first();
                if (Boolean.FALSE.equals(ok))
                    throw new ServiceFailure(service.dataOut().message().isEmpty() ? id + " failed"
                            : service.dataOut().message(), service.dataOut());
                // a call that went well answers state 1
                service.dataOut().setState(1);
                return service.dataOut();
            }
            Handle caller = new Handle(handle);
            // (IHandle), (IHandle, DataRow headIn) or (IHandle, DataSet dataIn)
            Object out = method.getParameterCount() == 1 ? method.invoke(bean, caller)
                    : method.invoke(bean, caller, method.getParameterTypes()[1] == DataRow.class ? dataIn.head() : dataIn);
            if (!(out instanceof DataSet))
                return new DataSet();
            ((DataSet) out).first();
            return (DataSet) out;
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * The name of the bean whose class has this simple name, in the module's packages if given; a
     * call by bare name is the stock module's own, so it takes the stock module's bean when several
     * modules have one of that name.
     */
    private static String beanName(String service, String module) {
        List<String> names = Application.findBeanNames(service, Object.class).stream()
                .filter(name -> module == null || name.contains("." + module + "."))
                .collect(Collectors.toList());
        if (module == null && names.size() > 1)
            names = names.stream().filter(name -> name.contains(".stock.")).collect(Collectors.toList());
        if (names.size() != 1)
            throw new IllegalArgumentException("service not found: " + service);
        return names.get(0);
    }

    private static class ServiceFailure extends Exception {
        private static final long serialVersionUID = 1L;
        private final DataSet dataOut;

        ServiceFailure(String message, DataSet dataOut) {
            super(message);
            this.dataOut = dataOut;
        }
    }

}
