/* Stand-in host (not the real wiki or tracker server): transactions. */
package standin.common;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import org.springframework.stereotype.Component;

/** Runs the callback; each data call of the stand-in ActiveObjects commits on its own. */
@Component
public class StandinTransactionTemplate implements TransactionTemplate {
    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
