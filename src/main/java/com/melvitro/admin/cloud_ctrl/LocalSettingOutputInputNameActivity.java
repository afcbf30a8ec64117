package com.melvitro.admin.cloud_ctrl;

import android.widget.Toast;

import java.util.List;

/**
 * Local twin of SettingOutputInputNameActivity, whose screen it keeps: renames the y (output) and
 * x (input) labels of the local device at pos, numbered from y0/x0 like the local names. Nothing
 * goes to the server.
 */
public class LocalSettingOutputInputNameActivity extends SettingOutputInputNameActivity {

    List<LocalWebBean> local_data_bean;

    @Override
    void init_view(){
        local_data_bean = l_data.get_local_data(this);
        LocalWebBean d = local_data_bean.get(pos);
        // 数量不超过名称数组长度
        output = Math.min(d.getOutput(), d.getY().length);
        input = Math.min(d.getInput(), d.getX().length);
        for(int i=0; i<output; i++){
            SettingOutputListBean b = new SettingOutputListBean();
            b.setName(d.getY()[i]); //名稱
            b.setLabel("输出(y"+i+")");
            m_adapter.add_data(b);
        }

        for(int i=0; i<input; i++){
            SettingOutputListBean b = new SettingOutputListBean();
            b.setName(d.getX()[i]); //名稱
            b.setLabel("输入(x"+i+")");
            m_adapter.add_data(b);
        }
    }

    @Override
    void save_data() {
        if(output + input != m_adapter.get_size())
            return;

        LocalWebBean d = local_data_bean.get(pos);
        for(int i=0; i<output; i++){
            d.getY()[i] = m_adapter.get_data(i);
        }
        for(int i=output; i<(output+input); i++){
            d.getX()[i-output] = m_adapter.get_data(i);
        }
        //保存到本地
        l_data.save_local_data(local_data_bean, this);
        setResult(1, null);
        finish();
        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
    }
}
