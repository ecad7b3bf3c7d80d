package net.zenvotro.component.protocol.datamodle;

/**
 * One answer option of a Question: its text ("title", label letter first) and its "isRight" flag.
 */
public class QuestionOption {

    private String content;

    private int answer;

    public QuestionOption(String content, int answer) {
        this.content = content;
        this.answer = answer;
    }

    public String getContent() {
        return content;
    }

    public int getAnswer() {
        return answer;
    }
}
