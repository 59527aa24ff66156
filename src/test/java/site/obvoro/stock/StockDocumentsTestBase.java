package site.obvoro.stock;

import java.util.List;
import java.util.Map;

import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Posted documents of this month on the test products: a receipt AB1 from 供应商甲 (P1 10 at 2 and
 * P2 4 at 1 into W1), a sale BC1 to 客户甲 (P1 3 at 5 out of W1), a transfer AH1 (P1 5 from W1 to
 * W2) and a count AE1 of 仓储部 (P2 1 lost in W1); and the services answering JSON.
 */
public abstract class StockDocumentsTestBase extends StockTestBase {

    protected void documents() {
        db.update("insert into supinfo (CorpNo_,Code_,ShortName_) values (?,'S1','供应商甲')", CORP);
        db.update("insert into cusinfo (CorpNo_,Code_,ShortName_) values (?,'C1','客户甲')", CORP);
        db.update("insert into Dept (CorpNo_,Code_,Name_) values (?,'D1','仓储部')", CORP);
        db.update("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Final_,SalesCode_) values"
                + " (?,'AB','AB1',curdate(),'S1',1,'T9000101')", CORP);
        db.update("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,CWCode_,Final_) values"
                + " (?,'AB1',1,'P1',10,2,'W1',1),(?,'AB1',2,'P2',4,1,'W1',1)", CORP, CORP);
        db.update("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Final_,SalesCode_) values"
                + " (?,'BC','BC1',curdate(),'C1',1,'T9000102')", CORP);
        db.update("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,CWCode_,Final_) values"
                + " (?,'BC1',1,'P1',3,5,'W1',1)", CORP);
        db.update("insert into TranB3H (CorpNo_,TB_,TBNo_,TBDate_,SrcWHCode_,TarWHCode_,Final_,AppUser_) values"
                + " (?,'AH','AH1',curdate(),'W1','W2',1,'T9000101')", CORP);
        db.update("insert into TranB3B (CorpNo_,TBNo_,It_,PartCode_,Num_,Final_) values (?,'AH1',1,'P1',5,1)", CORP);
        db.update("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,Final_,SalesCode_) values"
                + " (?,'AE','AE1',curdate(),'D1',1,'T9000101')", CORP);
        db.update("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,CWCode_,Final_) values"
                + " (?,'AE1',1,'P2',-1,1,'W1',1)", CORP);
    }

    /** The answer of the service (POST /services/id) to the JSON, as read from its JSON. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> service(String id, String json) throws Exception {
        String answer = mvc.perform(MockMvcRequestBuilders.post("/services/" + id).session(session).contentType("application/json").content(json))
                .andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
        return new ObjectMapper().readValue(answer, Map.class);
    }

    /** The rows of the answer's body. */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> body(Map<String, Object> answer) {
        return (List<Map<String, Object>>) answer.get("body");
    }

}
